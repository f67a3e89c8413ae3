package kd.bos.mvc.form;

/**
 * Host stand-in: the controller of a view, which sets up its plug-ins for the current request.
 */
public interface IFormController {

    /** Lets the plug-ins register their listeners (once per view). */
    void registerListener();
}
