/*
 * News item that keeps a mutable flagged boolean on top of NewsItem, set at construction from the
 * isNew argument.
 */
package app.news;

import java.util.Date;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

public final class FlaggedNewsItem extends NewsItem {
    private boolean flagged;

    public FlaggedNewsItem(Long id,
                           String title,
                           String subTitle,
                           Date date,
                           String text,
                           boolean hasText,
                           String pictureUrl,
                           boolean isNew,
                           Date gmtEndAction,
                           Integer cityId) {
        // isNew is not passed to NewsItem; the nine other values go up unchanged and only the flag
        // keeps it.
        super(id, title, subTitle, date, text, hasText, pictureUrl, gmtEndAction, cityId);
        this.flagged = isNew;
    }

    public final boolean isFlagged() {
        return this.flagged;
    }

    public final void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
