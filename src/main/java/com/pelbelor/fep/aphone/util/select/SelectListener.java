/*
 * Callback through which SelectManager gets each next level's config and delivers the chosen
 * items.
 */
package com.pelbelor.fep.aphone.util.select;

import java.util.List;

public interface SelectListener {
    /**
     * 某个条目被选择了
     * @return 返回下级菜单的配置
     */
    SelectConfig onEntitySelected(SelectEntity parent);

    /**
     * 所有条目选择完毕
     */
    void onSelectionFinished(List<SelectEntity> items);
}
