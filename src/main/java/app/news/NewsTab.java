/*
 * The two tabs a news list can show, DEFAULT and DISCOUNTS.
 */
package app.news;

public enum NewsTab {
    DEFAULT, DISCOUNTS;
}
