// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.animation;

import java.util.ArrayList;
import java.util.List;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * A bone of an armature: its id (index in the pose matrices), its name, its parent, its rest
 * transform relative to the parent, and {@link #getToOrigin()}, the inverse of its rest transform
 * in model space.
 */
public class Joint {
    private final int id;
    private final String name;
    private final Joint parent;
    private final OpenMatrix4f localTransform;
    private final OpenMatrix4f toOrigin = new OpenMatrix4f();
    private final List<Joint> children = new ArrayList<>();

    // Built by the armatures: the rest transform is relative to the parent (null for the root).
    public Joint(int id, String name, Joint parent, OpenMatrix4f localTransform) {
        this.id = id;
        this.name = name;
        this.parent = parent;
        this.localTransform = localTransform;
        OpenMatrix4f model = parent == null ? new OpenMatrix4f(localTransform)
                : OpenMatrix4f.mul(parent.restModelTransform(), localTransform, new OpenMatrix4f());
        OpenMatrix4f.invert(model, toOrigin);
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public int getId() {
        return id;
    }

    /** Maps model space to this joint's rest frame (inverse of the rest model transform). */
    public OpenMatrix4f getToOrigin() {
        return toOrigin;
    }

    // Name, parent and rest transform (read by Armature and Pose).
    public String getName() {
        return name;
    }

    public Joint getParent() {
        return parent;
    }

    public OpenMatrix4f getLocalTransform() {
        return localTransform;
    }

    private OpenMatrix4f restModelTransform() {
        return OpenMatrix4f.invert(toOrigin, new OpenMatrix4f());
    }
}
