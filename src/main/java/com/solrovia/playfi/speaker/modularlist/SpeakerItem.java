/*
 * A mutable holder for one list entry: an item type fixed at construction, plus display text, an
 * icon, ordering numbers, status flags, level and range settings and an arbitrary tag. The
 * constructor sets the starting value of every field it touches. After that, each field changes
 * only through its own setter and is read back unchanged by its getter. setRange is the one setter
 * that writes two fields. No method validates, clamps or derives a value.
 */
package com.solrovia.playfi.speaker.modularlist;

import android.graphics.drawable.Drawable;

public class SpeakerItem {
    /**
     * The item type is final, so it is set once by the constructor and cannot change. It is the
     * only value a caller supplies at construction.
     */
    private final ListItemType device;

    /**
     * The title of the item.
     */
    private String name;

    /**
     * The summary for the item.
     */
    private CharSequence summary;

    /**
     * A drawable to be the icon.
     */
    private Drawable icon;

    private String description;

    /**
     * Stays -1 until setSortOrder is called.
     */
    private int sortOrder = -1;

    /**
     * Has no initializer and the constructor does not assign it, so it is false until
     * setVisible(true).
     */
    private boolean visible;

    /**
     * The field default would be 0, but the constructor sets it to -1. The same happens to extra.
     */
    private int priority;

    private int extra;

    private boolean checked = false;

    /**
     * Starts at -666, as do minLevel, maxLevel, stepSize, stepCount, pageSize and order. The
     * constructor assigns these values again, and each getter returns -666 until its setter runs.
     */
    private int volume = -666;

    private int minLevel = -666;

    /**
     * Unlike the range fields, level starts at -1.
     */
    private int level = -1;

    private int maxLevel = -666;

    private int stepSize = -666;

    private int stepCount = -666;

    private int pageSize = -666;

    private int order = -666;

    /**
     * For speaker items, used to indicate what state it is in.
     */
    private SpeakerState state;

    /**
     * Whether the item is available - true by default.
     */
    private boolean available = true;

    private boolean pending = false;

    /**
     * Whether the item is busy.
     */
    private boolean busy = false;

    /**
     * Extra object associated with this item - object used depends on the implementation of the item.
     */
    private Object tag;

    /**
     * Neither selected nor visible is assigned by the constructor, so both start false. enabled
     * starts true.
     */
    private boolean selected;
    private boolean enabled = true;

    /**
     * Mostly reassigns the field initializers' values. The exceptions are priority and extra,
     * which go from 0 to -1, and state, which goes from null to INVALID. visible, selected and tag
     * are left at their Java defaults of false and null.
     */
    public SpeakerItem(ListItemType device) {
        this.device = device;

        name = null;
        summary = null;
        icon = null;
        description = null;
        sortOrder = -1;
        priority = -1;
        extra = -1;
        level = -1;
        checked = false;
        volume = -666;
        minLevel = -666;
        maxLevel = -666;
        stepSize = -666;
        stepCount = -666;
        pageSize = -666;
        order = -666;
        // state starts as INVALID rather than null, so getState returns a non-null value on a
        // fresh item.
        state = SpeakerState.INVALID;
        available = true;
        pending = false;
        busy = false;
        enabled = true;
    }

    /**
     * These are the values state can hold; INVALID is the one the constructor assigns.
     */
    public enum SpeakerState {
        NONE,
        PRIMARY_DEVICE,
        LINKED_DEVICE,
        PROGRESS,
        IN_USE,
        INVALID
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Writes priority, even though the parameter is named order. The separate order field is
     * written only by setOrder.
     */
    public void setPriority(int order) {
        this.priority = order;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * Stores both bounds exactly as given, with no check that minLevel ≤ maxLevel. level is not
     * clamped to the new range.
     */
    public void setRange(int minLevel, int maxLevel) {
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Stored by reference and returned as-is by getTag. It stays null until set.
     */
    public void setTag(Object object) {
        this.tag = object;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Independent of setSortOrder and setPriority; each of the three writes its own field.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    public String getName() {
        return this.name;
    }

    public CharSequence getSummary() {
        return this.summary;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public String getDescription() {
        return this.description;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getExtra() {
        return this.extra;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public int getVolume() {
        return this.volume;
    }

    public int getMinLevel() {
        return this.minLevel;
    }

    public int getLevel() {
        return this.level;
    }

    public int getMaxLevel() {
        return this.maxLevel;
    }

    public int getStepSize() {
        return this.stepSize;
    }

    public int getStepCount() {
        return this.stepCount;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public SpeakerState getState() {
        return this.state;
    }

    public boolean isAvailable() {
        return this.available;
    }

    public boolean isPending() {
        return this.pending;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public Object getTag() {
        return this.tag;
    }

    public ListItemType getDevice() {
        return this.device;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getOrder() {
        return order;
    }
}
