package lanbenor.nohadev;

/** How audio is played. */
enum PlayerType
{
    /** Played as it streams. */
    STREAM
}
