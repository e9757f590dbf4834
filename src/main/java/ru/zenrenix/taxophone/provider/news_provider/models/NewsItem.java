/*
 * Value object for one news entry. Every field except the read mark is fixed at construction, so
 * marking an item read changes that object in place. id and version are wrapper types, so either
 * may be null and code comparing them must check for null first. equals is not overridden, so list
 * lookups and removals compare items by identity.
 */
package ru.zenrenix.taxophone.provider.news_provider.models;

import java.util.Date;

/**
 * A news item or a promotion (an action) of one taxi service (its vtmKey); a newer version of an
 * item replaces the older one, and validDate is when a promotion ends.
 */
public class NewsItem {
    private final Long itemId;
    private final String header;
    private final String body;
    private final Date createTime;
    private final String vtmKey;
    private final boolean action;
    private final String pictureUrl;
    private final Date validDate;
    private final Integer version;
    /**
     * Not set by the constructor, so every new item starts unread.
     */
    private boolean wasRead;

    public NewsItem(Long itemId, String header, String body, Date createTime, String vtmKey, boolean action,
                    String pictureUrl, Date validDate, Integer version) {
        this.itemId = itemId;
        this.header = header;
        this.body = body;
        this.createTime = createTime;
        this.vtmKey = vtmKey;
        this.action = action;
        this.pictureUrl = pictureUrl;
        this.validDate = validDate;
        this.version = version;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getHeader() {
        return header;
    }

    public String getBody() {
        return body;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public boolean isAction() {
        return action;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public Date getValidDate() {
        return validDate;
    }

    public Integer getVersion() {
        return version;
    }

    public boolean isWasRead() {
        return wasRead;
    }

    public void setWasRead(boolean wasRead) {
        this.wasRead = wasRead;
    }
}
