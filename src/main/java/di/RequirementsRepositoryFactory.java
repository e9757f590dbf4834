/*
 * Dagger factory that hands out a RequirementsRepository. It keeps the
 * RequirementsRepositoryHolder it was created with and asks that holder again on every get(), so
 * it stores no instance of its own.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import requirements.RequirementsRepository;

/**
 * Reads the RequirementsRepository from its holder when the component first asks for it.
 */
public final class RequirementsRepositoryFactory implements Factory<RequirementsRepository> {
    private final RequirementsRepositoryHolder holder;

    public RequirementsRepositoryFactory(RequirementsRepositoryHolder holder) {
        this.holder = holder;
    }

    public static RequirementsRepositoryFactory create(RequirementsRepositoryHolder holder) {
        return new RequirementsRepositoryFactory(holder);
    }

    @Override
    public RequirementsRepository get() {
        // The holder returns RequirementsRepository.getInstance(). A null result throws
        // NullPointerException with this message, so the component never receives a null
        // repository.
        return Preconditions.checkNotNull(holder.provideRequirementsRepository(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
