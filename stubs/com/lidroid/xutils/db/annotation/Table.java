// Small replacement of xUtils 2 (not served by any registry here): the table name of an entity (else its class name with '.' as '_').
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * Only name here; xUtils 2's Table also has execAfterTableCreated.
     */
    String name();
}
