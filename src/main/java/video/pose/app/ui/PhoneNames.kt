package video.pose.app.ui

/** A deterministic, plain-noun name for a phone's device ID ("Okapi", "Taco"),
 *  so a phone is recognized at a glance without asking the owner to name it.
 *
 *  The same ID always hashes to the same noun, so a phone gets the same name
 *  everywhere it is shown. This is the fallback a clip shows when a folder was
 *  published without a name.
 */
object PhoneNames {
    /** Shown when there is no device ID to name. */
    const val UNKNOWN: String = "Mystery"

    /** 128 plain nouns: animals and food. The order decides which name an ID
     *  gets, so reordering or removing entries renames phones.
     */
    internal val nouns: List<String> = listOf(
        // animals
        "Otter", "Panda", "Koala", "Yeti", "Goat", "Moose", "Kiwi", "Ibex",
        "Bison", "Llama", "Sloth", "Puffin", "Walrus", "Ferret", "Badger",
        "Wombat", "Alpaca", "Toucan", "Gopher", "Beaver", "Marmot", "Tiger",
        "Zebra", "Camel", "Bunny", "Robin", "Shark", "Whale", "Eagle",
        "Falcon", "Lynx", "Puma", "Fox", "Wolf", "Bear", "Hawk", "Crane",
        "Heron", "Gecko", "Mole", "Hare", "Lamb", "Pony", "Yak", "Dingo",
        "Hyena", "Lemur", "Gibbon", "Rhino", "Hippo", "Okapi", "Tapir",
        "Quokka", "Dodo", "Emu", "Finch", "Wren", "Dove", "Swan", "Goose",
        "Duck", "Gull", "Osprey", "Condor", "Macaw", "Parrot", "Cobra",
        "Turtle", "Frog", "Toad", "Salmon", "Trout", "Tuna", "Squid", "Crab",
        "Prawn", "Oyster", "Urchin", "Coral", "Seal", "Orca", "Manta", "Newt",
        "Skunk", "Moth", "Bee",
        // food
        "Taco", "Pickle", "Waffle", "Noodle", "Muffin", "Mango", "Peach",
        "Lemon", "Lime", "Melon", "Berry", "Cherry", "Plum", "Pear", "Fig",
        "Olive", "Cocoa", "Mocha", "Latte", "Bagel", "Scone", "Donut",
        "Churro", "Gyoza", "Mochi", "Boba", "Ramen", "Sushi", "Bento",
        "Nacho", "Salsa", "Pesto", "Tofu", "Guava", "Kebab", "Pita",
        "Cider", "Toffee", "Fudge", "Honey", "Maple", "Pecan",
    )

    /** This phone's noun: 32-bit FNV-1a over the UTF-8 bytes of [deviceId],
     *  reduced modulo the list size. An empty ID gets [UNKNOWN].
     */
    fun of(deviceId: String): String {
        // Without this check an empty ID would still hash to a noun; it gets [UNKNOWN] so a
        // missing ID reads as absent.
        if (deviceId.isEmpty()) return UNKNOWN
        // 32-bit FNV-1a, computed in Long and masked back to 32 bits after each
        // multiply (the product stays far below Long's range).
        var hash: Long = 0x811c9dc5L
        deviceId.encodeToByteArray().forEach { byte ->
            hash = hash xor (byte.toLong() and 0xffL)
            // The mask keeps hash in 0..2^32-1, so it never goes negative.
            hash = (hash * 0x01000193L) and 0xffffffffL
        }
        // A non-negative hash makes the remainder fall in 0 until nouns.size, so the index is
        // always valid.
        return nouns[(hash % nouns.size.toLong()).toInt()]
    }
}
