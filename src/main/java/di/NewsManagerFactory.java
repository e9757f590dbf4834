package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import news.NewsManager;

/**
 * Reads the NewsManager from its holder when the component first asks for it.
 */
public final class NewsManagerFactory implements Factory<NewsManager> {
    private final NewsManagerHolder holder;

    public NewsManagerFactory(NewsManagerHolder holder) {
        this.holder = holder;
    }

    public static NewsManagerFactory create(NewsManagerHolder holder) {
        return new NewsManagerFactory(holder);
    }

    @Override
    public NewsManager get() {
        return Preconditions.checkNotNull(holder.provideNewsManager(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
