/*
 * Arrow item of a question detail, holding an id, image URL and text.
 */
package com.pelbelor.fep.aphone.entity.question;

import java.io.Serializable;

public class QArrowEntity implements Serializable
{
    public int id;
    public String img_url;
    public String text;

    /**
     * Two arrows are equal when id, img_url and text all match, with a null field equal only to
     * null; any other type falls back to identity.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof QArrowEntity)
        {
            return ((QArrowEntity) o).id == this.id
                    && (((QArrowEntity) o).img_url == null ? this.img_url == null : ((QArrowEntity) o).img_url.equals(this.img_url))
                    && (((QArrowEntity) o).text == null ? this.text == null : ((QArrowEntity) o).text.equals(this.text));
        }
        return super.equals(o);
    }
}
