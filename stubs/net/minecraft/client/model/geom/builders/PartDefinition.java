// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** A part: its boxes, its pose and its named children. */
public class PartDefinition {
    /** cubes. */
    private final List<CubeDefinition> f_171577_;
    /** partPose. */
    private final PartPose f_171578_;
    /** children. */
    private final Map<String, PartDefinition> f_171579_ = new HashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose pose) {
        this.f_171577_ = cubes;
        this.f_171578_ = pose;
    }

    /** addOrReplaceChild. */
    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        // Replacing drops the old child's children; the real method carries them onto the new one.
        PartDefinition child = new PartDefinition(List.copyOf(cubes.cubes), pose);
        f_171579_.put(name, child);
        return child;
    }

    /** getChild (null when absent). */
    public PartDefinition m_171597_(String name) {
        return f_171579_.get(name);
    }

    ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> children = new HashMap<>();
        f_171579_.forEach((name, child) -> children.put(name, child.bake(texWidth, texHeight)));
        List<ModelPart.Cube> baked = f_171577_.stream().map(c -> c.bake(texWidth, texHeight)).toList();
        ModelPart part = new ModelPart(baked, children);
        part.m_233560_(f_171578_);
        part.m_171322_(f_171578_);
        return part;
    }
}
