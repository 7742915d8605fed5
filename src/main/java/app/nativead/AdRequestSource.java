package app.nativead;

/**
 * Where an ad request comes from; the builder hands it to the loader.
 */
public interface AdRequestSource {
}
