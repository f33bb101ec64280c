/*
 * Holds a label string, an int value, a short and a byte; no behaviour.
 */
package game;

final class TextItem {
    String label;
    int value;
    short style;
    byte align;
}
