package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

/**
 * Host stand-in: asked when a list creates the provider of its rows; may put its own.
 */
public interface CreateListDataProviderListener {

    void createListDataProvider(BeforeCreateListDataProviderArgs evt);
}
