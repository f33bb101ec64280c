/*
 * Plain field-only record with no behaviour; other code fills and reads it.
 */
package game;

final class ItemRecord
{
  short hp;
  short attack;
  short defense;
  String name;
  short speed;
  short luck;
  short cost;
  short rank;
  short sellPrice;
  short weight;
  byte tier;
  byte slotIndex;
  boolean unlocked;
}
