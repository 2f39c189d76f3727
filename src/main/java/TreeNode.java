/**
 * Four short bounds, a parent link and a child array, with no behaviour.
 */
final class TreeNode {

    public short minX;
    public short minY;
    public short maxX;
    public short maxY;
    public TreeNode parent;
    public TreeNode[] children;
}
