/*
 * Holds three short base-index fields and has no methods or behaviour.
 */
package game;

final class Vec3 {
    short iconBase, secondaryBase, panelBase;
}
