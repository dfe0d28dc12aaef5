package biz.alvavan.universalplayer.design

/** Callbacks et état transmis aux écrans de la maquette. */
data class DesignActions(
    val login: (email: String, password: String) -> Unit,
    val select: (id: Long) -> Unit,
    val reload: () -> Unit,
    val back: () -> Unit,
    val logout: () -> Unit,
    val watch: () -> Unit,
    val placeholder: (PlaceholderAction) -> Unit,
    /** Sélecteur de langue : reçoit l'étiquette de langue choisie. */
    val language: (tag: String) -> Unit = {},
    val diagnostics: () -> Unit = {},
    val signup: () -> Unit = {},
    val forgot: () -> Unit = {},
    val support: () -> Unit = {},
    val supportRetry: () -> Unit = {},
    val supportAvailable: Boolean = false,
    val supportFailed: Boolean = false,
    val verificationNotice: Boolean = false,
    val verificationSending: Boolean = false,
    val verificationMessage: String? = null,
    val resendVerification: () -> Unit = {},
    val parental: () -> Unit = {},
    val checkUpdates: () -> Unit = {},
    /** Changement de l'orientation : reçoit le mode choisi. */
    val orient: (mode: String) -> Unit = {},
    val editEmail: () -> Unit = {},
    val classicLogin: () -> Unit = {},
    /** E-mail saisi dans le champ de la modale. */
    val emailDraft: (String) -> Unit = {},
)
