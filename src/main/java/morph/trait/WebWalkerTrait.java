package morph.trait;

/**
 * Marker trait for walking through cobwebs without being slowed. It has no hooks of its own:
 * WebWalkImmunity asks MorphTraitHandler whether the morph carries it.
 */
public class WebWalkerTrait implements MorphTrait {

    @Override
    public String getType() {
        return "web_walker";
    }
}
