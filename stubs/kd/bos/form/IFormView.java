/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** A form shown to a user. */
public interface IFormView {
    /** Shows a loading mask with a text and a percentage of progress. */
    void showProgressLoading(LocaleString text, int percent);

    void hideLoading();

    /** The view's service of the given type, such as its IClientViewProxy; none by default. */
    default <T> T getService(Class<T> serviceClass) {
        return null;
    }
}
