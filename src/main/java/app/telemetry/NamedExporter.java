/*
 * Subclass of NamedBase whose constructor only passes its name to NamedBase.
 */
package app.telemetry;

public class NamedExporter extends NamedBase {
   public NamedExporter(String name) {
      super(name);
   }
}
