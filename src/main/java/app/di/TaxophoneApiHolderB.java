package app.di;

/**
 * A second holder of the app's API service: the component builds a service of its own from it,
 * for the clients that must not share one with the rest.
 */
public class TaxophoneApiHolderB extends TaxophoneApiHolder {
}
