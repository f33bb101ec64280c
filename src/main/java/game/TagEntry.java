/*
 * Pairs an int id with a String label, which start as 0 and null.
 */
package game;

final class TagEntry {
   int id;
   String label;
}
