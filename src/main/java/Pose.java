/**
 * A player of a squad: names, shirt number, the squad table's stats and the looks of the sprite.
 */
public final class Pose {
    /** The short name shown in lists: the surname. */
    String name;
    String firstName;
    String surname;
    byte number;
    byte quality;
    byte speed;
    byte strength;
    /** Form, 0..100; it moves with each penalty taken. */
    byte rating;
    /** Bits 0-1: position (0 keeper, 1 defender, 2 midfielder, 3 forward); bits 26-31: looks. */
    int flags;
    byte kind;

    public Pose(int number, String firstName, String surname, int position, int quality, int speed,
            int strength, int rating, int look, int kind) {
        this.number = (byte) number;
        this.firstName = firstName;
        this.surname = surname;
        this.name = surname;
        this.quality = (byte) quality;
        this.speed = (byte) speed;
        this.strength = (byte) strength;
        this.rating = (byte) rating;
        this.flags = position | look << 26;
        this.kind = (byte) kind;
    }

    public String getFirstName() {
        return firstName;
    }

    public int getRating() {
        return rating;
    }
}
