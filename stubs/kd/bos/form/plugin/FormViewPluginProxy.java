/* Stand-in for the platform: calls a form's view plugins. */
package kd.bos.form.plugin;

public class FormViewPluginProxy {
}
