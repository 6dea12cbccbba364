/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.form;

/** What a form view sends to the browser: actions the client runs with their parameters. */
public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
