// SKELETON: stand-in not written yet.
package wayoftime.bloodmagic.util.helper;

public class NetworkHelper {
}
