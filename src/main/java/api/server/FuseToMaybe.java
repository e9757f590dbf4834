package api.server;

/**
 * Contract with a single accessor fuseToMaybe() returning a Maybe.
 */
public interface FuseToMaybe {
    io.reactivex.Maybe fuseToMaybe();
}
