/*
 * Plain record of an id, a position and size, and two text fields.
 */
package game;

final class Config
{

    Config()
    {
    }

    int id;
    short x;
    short y;
    short width;
    short height;
    String title;
    String detail;
}
