package game;

final class Vec3 {
    short xPos, yPos, zPos;
}
