/**
 * The source a typed text comes from; CharacterMenu.typeText does not read it.
 */
public interface TextSource
{
}
