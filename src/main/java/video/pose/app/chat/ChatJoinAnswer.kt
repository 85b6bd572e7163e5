package video.pose.app.chat

/**
 * Ответ хоста на попытку войти в чат.
 */
sealed interface ChatJoinAnswer {

    /**
     * Вход принят. [state] — стартовое состояние группы.
     */
    data class Joined(val state: ChatGroupState) : ChatJoinAnswer

    /**
     * Вошли не в тот канал: ожидался [expected], а хост завершил обмен в канале [joined].
     */
    data class ChannelMismatch(val expected: String, val joined: String) : ChatJoinAnswer

    /** Такой группы нет. */
    object Gone : ChatJoinAnswer

    /** Код приглашения не подошёл. */
    object InvalidCode : ChatJoinAnswer

    /** Хост недоступен. */
    object Unavailable : ChatJoinAnswer

    /** Хост отказал во входе. */
    object Refused : ChatJoinAnswer

    /** Хост ограничил частоту попыток входа. */
    object RateLimited : ChatJoinAnswer

    /** Группа заполнена. */
    object Full : ChatJoinAnswer

    /**
     * Host answer named ActiveLimit. Like the other objects it carries no data, so callers can
     * only branch on the type.
     */
    object ActiveLimit : ChatJoinAnswer

    /**
     * Host answer named Expired. It carries no details, unlike Joined or ChannelMismatch.
     */
    object Expired : ChatJoinAnswer
}
