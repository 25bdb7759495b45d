/**
 * One hero kind's record in CharacterMenu.entries: whether the hero has joined the party.
 * assigned is only ever cleared.
 */
public class Entry {
    public boolean unlocked;
    public Object assigned;
}
