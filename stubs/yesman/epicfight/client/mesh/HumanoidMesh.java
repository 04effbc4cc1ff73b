// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.client.mesh;

import java.util.List;
import java.util.Map;
import java.util.Set;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.SoftBodyTranslatable;
import yesman.epicfight.api.client.model.VertexBuilder;

/**
 * The player-shaped mesh, with parts head, hat, body, jacket, rightArm, rightSleeve, leftArm,
 * leftSleeve, rightLeg, rightPants, leftLeg and leftPants.
 */
public class HumanoidMesh extends SkinnedMesh {
    public final SkinnedMeshPart head;
    public final SkinnedMeshPart hat;
    public final SkinnedMeshPart leftArm;
    public final SkinnedMeshPart rightArm;
    public final SkinnedMeshPart leftSleeve;
    public final SkinnedMeshPart rightSleeve;

    public HumanoidMesh(Map<String, float[]> arrays, Map<String, List<VertexBuilder>> parts, SkinnedMesh parent,
            Map<String, SoftBodyTranslatable.ClothSimulationInfo> cloth) {
        super(arrays, parts, parent, cloth);
        this.head = parts().get("head");
        this.hat = parts().get("hat");
        this.leftArm = parts().get("leftArm");
        this.rightArm = parts().get("rightArm");
        this.leftSleeve = parts().get("leftSleeve");
        this.rightSleeve = parts().get("rightSleeve");
    }

    /** The parts with their names. */
    public Set<Map.Entry<String, SkinnedMeshPart>> getPartEntry() {
        return parts().entrySet();
    }
}
