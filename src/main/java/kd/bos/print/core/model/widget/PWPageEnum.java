package kd.bos.print.core.model.widget;

import java.util.Collections;

/**
 * Holds the one shared blank page, used to pad the output (for example to an even page count).
 * It is compared by identity, and its child list cannot be changed.
 */
public enum PWPageEnum {

    INSTANCE;

    private final PWPage emptyPage;

    PWPageEnum() {
        emptyPage = new PWPage();
        emptyPage.setId("EmptyPage");
        emptyPage.setKey("EmptyPage");
        emptyPage.setChildren(Collections.emptyList());
    }

    public PWPage getEmptyPage() {
        return emptyPage;
    }
}
