package ru.zenrenix.taxophone.provider.locale_provider.models;

import java.util.Objects;

/**
 * A language the app can show, by its code ("en", "ru"): the service's default one, or a usual
 * one configured for the app; a language taken from the system settings says so by its source.
 */
public class Language {
    public enum Type {
        DEFAULT,
        USUAL
    }

    public enum Source {
        SYSTEM,
        USER
    }

    private final String code;
    private final Type type;
    private final Source source;

    public Language(String code, Type type) {
        this(code, type, Source.USER);
    }

    public Language(String code, Source source) {
        this(code, Type.USUAL, source);
    }

    private Language(String code, Type type, Source source) {
        this.code = code;
        this.type = type;
        this.source = source;
    }

    public String getCode() {
        return code;
    }

    public Type getType() {
        return type;
    }

    public Source getSource() {
        return source;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Language)) return false;
        Language language = (Language) o;
        return Objects.equals(code, language.code) && type == language.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, type);
    }
}
