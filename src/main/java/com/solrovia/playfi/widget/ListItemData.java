/*
 * Holds the display, metadata, text and layout values for one list item, written through setters
 * and read back through getters with no checks or derived logic. The type and ordinal are fixed at
 * construction. Every other field starts at a constructor default or a Java field default.
 * Availability is not stored; each call asks the item's type.
 */
package com.solrovia.playfi.widget;

import android.graphics.drawable.Drawable;

/**
 * Holds the information required to display an item in a list.
 */
public class ListItemData {

    // display information
    private final ListItemType type;
    /**
     * Starts at -1 and is the only display field that can change after construction, through
     * setPosition.
     */
    private int position;
    /**
     * Final, so it keeps the value chosen at construction even if the type's own ordinal would
     * differ.
     */
    private final int ordinal;

    // metadata
    private int sortOrder;
    private boolean collapsed;
    private boolean checked;
    private boolean expanded;
    private boolean enabled;
    private boolean clickable;

    // text
    private CharSequence title;
    private CharSequence subtitle;
    private String label;
    private String summary;
    private String detail;
    private String note;
    private String footer;
    private String caption;
    private Drawable icon;
    private Object payload;
    private String tag;
    private String badge;
    private boolean dividerVisible;
    private int progress;
    private int limit;

    // layout
    private int columns;
    private int rows;
    private int spacing;
    private int offset;
    private int leftPadding;
    private int tintColor;
    private int secondaryTintColor;
    private int rightPadding;
    private boolean tintEnabled;
    private boolean secondaryTintEnabled;


    /**
     * Uses the enum's declaration index as the ordinal. For example, the third constant of
     * ListItemType gives ordinal 2.
     */
    public ListItemData(ListItemType type) {
        this(type, type.ordinal());
    }


    /**
     * Accepts any ordinal, so two items of the same type can carry different ordinals. Fields not
     * set here keep Java defaults: null text, icon, payload and flags set to false. The exception
     * is enabled, which starts true.
     */
    public ListItemData(ListItemType type, int ordinal) {
        this.type = type;
        this.enabled = true;
        // Sort order, columns, rows, position, spacing, offset and progress all start at -1 and
        // keep that value until their setter runs.
        this.sortOrder = -1;
        this.columns = -1;
        this.rows = -1;
        this.position = -1;
        this.ordinal = ordinal;
        this.spacing = -1;
        this.collapsed = false;
        this.offset = -1;
        // Both paddings and both tint colors start at -666 rather than the -1 used above.
        // getLeftPadding, getRightPadding, getTintColor and getSecondaryTintColor return -666
        // until their setters run.
        this.leftPadding = -666;
        this.tintColor = -666;
        this.secondaryTintColor = -666;
        this.rightPadding = -666;
        this.badge = null;
        this.tag = null;
        // No setter exists for limit, so getLimit returns 100 for every instance.
        this.limit = 100;
        this.progress = -1;
    }


    public void setTitle(CharSequence title) {
        this.title = title;
    }


    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }


    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }


    public void setLabel(String label) {
        this.label = label;
    }


    /**
     * Sets the color and its enabled flag in one call. Until this runs, tintEnabled is false and
     * tintColor is -666. A call such as setTint(false, c) still stores c.
     */
    public void setTint(boolean enabled, int tintColor) {
        this.tintColor = tintColor;
        this.tintEnabled = enabled;
    }


    public void setTag(String tag) {this.tag = tag;}


    public void setChecked(boolean checked) {
        this.checked = checked;
    }


    public void setSummary(String summary) {
        this.summary = summary;
    }


    public void setDetail(String detail) {
        this.detail = detail;
    }


    public void setNote(String note) {
        this.note = note;
    }


    public void setFooter(String footer) {
        this.footer = footer;
    }


    /**
     * Works the same way as setTint but for the secondary pair, which starts as false and -666.
     */
    public void setSecondaryTint(boolean enabled, int tintColor) {
        this.secondaryTintColor = tintColor;
        this.secondaryTintEnabled = enabled;
    }


    public void setCaption(String caption) {
        this.caption = caption;
    }


    public void setPayload(Object payload) {
        this.payload = payload;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }


    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }


    public void setColumns(int columns) {
        this.columns = columns;
    }


    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }


    public void setRows(int rows) {
        this.rows = rows;
    }


    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }


    public void setOffset(int offset) {
        this.offset = offset;
    }


    public void setIcon(Drawable icon) {
        this.icon = icon;
    }


    public void setBadge(String badge) {
        this.badge = badge;
    }


    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
    }


    public void setProgress(int progress) {
        this.progress = progress;
    }


    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
    }


    public void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
    }


    public ListItemType getType() {
        return type;
    }


    public CharSequence getTitle() {
        return this.title;
    }


    public int getSortOrder() {
        return this.sortOrder;
    }


    public String getLabel() {
        return this.label;
    }


    public String getSummary() {
        return this.summary;
    }


    public String getDetail() {
        return this.detail;
    }


    public String getNote() {
        return this.note;
    }


    public String getFooter() {
        return this.footer;
    }


    public String getCaption() {
        return this.caption;
    }


    public Object getPayload() {
        return this.payload;
    }


    public boolean getEnabled() {
        return this.enabled;
    }


    public boolean getExpanded() {
        return this.expanded;
    }


    public boolean getClickable() {
        return this.clickable;
    }


    public int getColumns() {
        return this.columns;
    }


    public int getSpacing() {
        return this.spacing;
    }


    public int getRows() {
        return this.rows;
    }


    public boolean getCollapsed() {
        return this.collapsed;
    }


    public int getOffset() {
        return this.offset;
    }


    public int getOrdinal() {
        return this.ordinal;
    }


    public Drawable getIcon() {
        return this.icon;
    }


    public String getBadge() {
        return this.badge;
    }


    public boolean getChecked() {
        return this.checked;
    }


    public int getLeftPadding() {
        return this.leftPadding;
    }


    public int getTintColor() {
        return this.tintColor;
    }


    public int getSecondaryTintColor() {
        return this.secondaryTintColor;
    }


    public boolean getTintEnabled() {
        return this.tintEnabled;
    }


    public boolean getSecondaryTintEnabled() {
        return this.secondaryTintEnabled;
    }


    public int getPosition() {
        return this.position;
    }


    /**
     * Takes any int without a range check. Passing -1 returns the item to its constructor value.
     */
    public void setPosition(int position) {
        this.position = position;
    }


    public CharSequence getSubtitle() {
        return this.subtitle;
    }


    public int getProgress() {
        return progress;
    }


    public boolean getDividerVisible() {
        return dividerVisible;
    }


    public int getLimit() {
        return limit;
    }


    public int getRightPadding() {
        return rightPadding;
    }


    public String getTag() {
        return tag;
    }


    /**
     * Get the availability state of this item.
     *
     * @return Whether this item is available, as reported by its type.
     */
    boolean isAvailable() {
        // Reads the value from the type on every call, so two items with the same type always
        // report the same availability. The constructor does not reject a null type, so an item
        // built with null throws here.
        return type.getPlayIcon();
    }
}
