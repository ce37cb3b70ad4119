/*
 * Publisher record holding name, business type and orderable status in private fields.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class PublishEntity implements Serializable {
    private String publish_name;   //   出版社名称
    private int busines_id;  //  业务类型
    private int status;  //  状态 是否可订购

}
