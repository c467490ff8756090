/*
 * Serializable set of seven user-action sensor switches that all start true, so a build script
 * only names the ones to turn off; UserActionOptions owns the instance, and its sensors block
 * edits it in place.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

/**
 * Serializable because VariantConfigurationUtil.copy serializes the whole VariantConfiguration,
 * including this nested object; without it the copy would fail with NotSerializableException.
 */
public class UserActionSensors implements Serializable {

    private boolean click = true;
    private boolean itemClick = true;
    private boolean itemSelect = true;
    private boolean menuClick = true;
    private boolean pageChange = true;
    private boolean refresh = true;
    private boolean optionSelect = true;

    public boolean isClick() {
        return click;
    }

    public void setClick(boolean click) {
        this.click = click;
    }

    public boolean isItemClick() {
        return itemClick;
    }

    public void setItemClick(boolean itemClick) {
        this.itemClick = itemClick;
    }

    public boolean isItemSelect() {
        return itemSelect;
    }

    public void setItemSelect(boolean itemSelect) {
        this.itemSelect = itemSelect;
    }

    public boolean isMenuClick() {
        return menuClick;
    }

    public void setMenuClick(boolean menuClick) {
        this.menuClick = menuClick;
    }

    public boolean isPageChange() {
        return pageChange;
    }

    public void setPageChange(boolean pageChange) {
        this.pageChange = pageChange;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isOptionSelect() {
        return optionSelect;
    }

    public void setOptionSelect(boolean optionSelect) {
        this.optionSelect = optionSelect;
    }
}
