// SKELETON: stand-in not written yet.
package wayoftime.bloodmagic.core.data;

public class Binding {
}
