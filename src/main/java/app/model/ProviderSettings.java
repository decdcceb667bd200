package app.model;

/**
 * The provider's settings, as the server sends them with the provider profile. AppSettings keeps
 * them; field names are the JSON names.
 */
public class ProviderSettings {
}
