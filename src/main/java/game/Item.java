package game;

final class Item
{

    Item()
    {
        name = new StringBuffer();
    }

    int count;
    StringBuffer name;
    short value;
    byte kind;
    byte flag;
}
