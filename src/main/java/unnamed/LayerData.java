package unnamed;

/**
 * What a layer keeps for one tile; a tile holds one per layer.
 */
public class LayerData
{
}
