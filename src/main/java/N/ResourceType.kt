package N

/**
 * The resources ResourceRepository fetches from the game's servers.
 */
enum class ResourceType {
    GAME_ID
}
