/*
 * Runs the whole app inside one activity whose root frame holds exactly one screen at a time: each
 * show or open method inflates a layout, wires listeners and helper objects to it, and passes it
 * to show(), which first tears down the previous screen through leave(). Network work goes through
 * io(), which runs on a fresh thread and delivers a Result on the main thread; most callbacks
 * check a current() closure so a reply that arrives after the user left the screen or signed in as
 * someone else is dropped. Lifecycle callbacks pause and resume the periodic refresher, the DM
 * sync and the photo flow, and forward activity and permission results to photos first. The
 * companion object holds the handlers the listener classes call, taking all the state they need as
 * parameters.
 */
package app.ping

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.BidiFormatter
import android.text.TextDirectionHeuristics
import android.util.Patterns
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.Closeable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The one activity: [root] holds the current screen as its child 0. Screens are built from the
 * layouts and handed the first commit's listeners, adapters and refreshers; leaving a screen
 * closes its refreshers and live subscription.
 */
class MainActivity : Activity() {
    /**
     * show() and showCustomization() remove all children before adding one, so child 0 is always
     * the visible screen, which current() and the send callbacks compare against.
     */
    lateinit var root: FrameLayout
    lateinit var store: SessionStore
    /**
     * Null means signed out; every screen method checks it and falls back to the sign-in screen.
     */
    var session: Supa.Session? = null
    /**
     * Set by openChat after show(), because show() calls leave(), which clears it.
     */
    var inChat = false
    val photos = PhotoFlow(this)
    var emojiKeyboard: EmojiKeyboardController? = null
    /**
     * Replaced on every openChat; leave() and onPause only close it, and onDestroy disposes of the
     * last one.
     */
    var voicePlayer: VoicePlayer? = null
    var voiceComposer: VoiceComposer? = null
    /** Set while the privacy switches are filled in code, so their listeners save nothing. */
    val applyingPrivacy = Ref.BooleanRef()
    /**
     * Used only for the Google sign-in coroutine and cancelled in onDestroy.
     */
    private val scope = MainScope()
    /**
     * At most one per screen; created by the chats, channels and statuses screens and closed by
     * leave().
     */
    private var refresher: VisibleScreenRefresh? = null
    private var dmSync: ForegroundDmSync? = null
    /**
     * The realtime subscription of an open chat or channel.
     */
    private var live: Closeable? = null
    /**
     * Null leaves back to the platform, which finishes the activity.
     */
    private var back: (() -> Unit)? = null
    /**
     * Starts as a no-op and is reassigned each time the chats screen is built; after that screen
     * is left the old closure remains, but its current() check drops the result.
     */
    private var refreshRequests: () -> Unit = {}

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The store must exist before the io call below reads from it.
        store = SessionStore(this)
        root = FrameLayout(this)
        setContentView(root)
        // Scheduling runs on every launch, before the session is known.
        UpdateNotifier.schedule(this)
        // Notices are a runtime permission from API 33: without it the update notice is never posted, so ask.
        if (android.os.Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            // Request code 713 comes back through onRequestPermissionsResult; photos does not
            // claim it, so it falls through to super.
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 713)
        // The stored session may need a refresh, which is network I/O.
        io({ store.valid() }) { r ->
            session = r.getOrNull()
            if (session == null) showAuth() else showChats()
            // When the activity was launched from the update notice, the check runs after the
            // first screen is in place.
            if (intent.getBooleanExtra(UpdateNotifier.EXTRA_CHECK_UPDATE, false)) UpdateChecker.check(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Covers the notice being tapped while the activity is already running, where onCreate
        // does not run again.
        if (intent.getBooleanExtra(UpdateNotifier.EXTRA_CHECK_UPDATE, false)) UpdateChecker.check(this)
    }

    override fun onResume() {
        super.onResume()
        // Everything paused in onPause is resumed here, including on the first start, when these
        // are still null apart from photos.
        refresher?.resume(); dmSync?.resume(); photos.resume()
        // Last seen is what the peer's chat header shows when online status is shared.
        session?.let { s -> Thread { runCatching { Supa.update("profiles", "id=eq.${s.userId}", JSONObject().put("last_seen", iso()), s) } }.start() }
    }

    override fun onPause() {
        // The gallery's thumbnail work is stopped and a recording in progress is handed off before
        // the activity goes to the background.
        refresher?.pause(); dmSync?.pause(); photos.background()
        voiceComposer?.background(); voicePlayer?.close()
        super.onPause()
    }

    override fun onDestroy() {
        // leave() runs first so the refresher and subscription close before the coroutine scope is
        // cancelled.
        leave(); photos.close(); voiceComposer?.dispose(); voicePlayer?.dispose(); scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // An open emoji keyboard takes the first back press.
        if (emojiKeyboard?.close() == true) return
        // invoke() on a set callback returns Unit, which is not null, so the elvis branch runs
        // only when back is null.
        back?.invoke() ?: @Suppress("DEPRECATION") super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // photos gets the first chance; it returns true when the request code is its own.
        if (!photos.result(requestCode, resultCode, data)) @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Same routing for permission results, which covers the gallery's 711 request.
        if (!photos.permissionResult(requestCode)) super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** Runs [work] off the main thread and hands its result to [ui] on it. */
    fun <T> io(work: () -> T, ui: (Result<T>) -> Unit) {
        // runCatching turns any exception, network ones included, into a failed Result; there is
        // no cancellation, so ui runs even after the screen changed and callers must check that
        // themselves.
        Thread { val r = runCatching(work); runOnUiThread { ui(r) } }.start()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Closes what the current screen opened; the voice player is only closed, because it is
     * disposed in onDestroy.
     */
    private fun leave() {
        refresher?.close(); refresher = null
        dmSync?.close(); dmSync = null
        // A close that throws is ignored, so a broken subscription cannot block leaving the
        // screen.
        runCatching { live?.close() }; live = null
        emojiKeyboard?.close(); emojiKeyboard = null
        voicePlayer?.close()
        inChat = false
    }

    /** Replaces the current screen with [v], themed, and sets where back goes. */
    private fun show(v: View, onBack: (() -> Unit)?) {
        // The old screen is torn down before its view is removed, so its refreshers stop before
        // they could touch detached views.
        leave()
        root.removeAllViews(); root.addView(v)
        back = onBack
        // The theme is applied to every new screen before its entrance animation.
        ThemeStore.apply(v, ThemeStore.current(this))
        SectionMotion.enter(v)
    }

    /**
     * Inflated against root for layout params but not attached; show() attaches it.
     */
    private fun inflate(layout: Int) = layoutInflater.inflate(layout, root, false)

    /**
     * The cast requires the screen's layout root to be a LinearLayout; the tab bar is appended as
     * its last child.
     */
    private fun withTabs(v: View, active: String): View = (v as LinearLayout).apply {
        addView(TabBar.build(this@MainActivity, active) {
            // Any tab other than chats and stories opens channels in channel mode, not groups.
            when (it) { TabBar.CHATS -> showChats(); TabBar.STORIES -> showStatuses(); else -> showChannels(false) }
        })
    }

    /**
     * The closure is true only while v is still the visible screen and the same user is signed in;
     * signing out and back in as another account makes an old screen's closure false.
     */
    private fun current(v: View, s: Supa.Session) = { root.getChildAt(0) === v && session?.userId == s.userId }

    // === Sign-in ===

    private fun showAuth() {
        val v = inflate(R.layout.screen_auth)
        val email = v.findViewById<EditText>(R.id.email)
        val code = v.findViewById<EditText>(R.id.code)
        val progress = v.findViewById<ProgressBar>(R.id.progress)
        val send = v.findViewById<Button>(R.id.send)
        val verify = v.findViewById<Button>(R.id.verify)
        val google = v.findViewById<Button>(R.id.google_signin)
        val error = v.findViewById<TextView>(R.id.error)
        // The same listener serves both buttons and tells them apart by the clicked view.
        val form = ProgressFormClickListener(email, v.findViewById(R.id.app_title), progress, send, verify, google, this, error, code)
        send.setOnClickListener(form); verify.setOnClickListener(form)
        google.setOnClickListener {
            // The buttons are disabled before the coroutine starts so a second tap cannot start
            // another sign-in.
            setBusy(progress, send, verify, google, true)
            scope.launch { signInWithGoogle(progress, send, verify, google, error) }
        }
        // The sign-in screen has no back target, so back leaves the app.
        show(v, null)
    }

    fun setBusy(progress: ProgressBar, send: Button, verify: Button, google: Button, busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        // All three buttons are switched together, so no second request can start while one is
        // running.
        for (b in listOf(send, verify, google)) b.isEnabled = !busy
    }

    fun showFail(errorView: TextView, text: String) {
        errorView.text = text
        errorView.visibility = View.VISIBLE
    }

    // === Chats, search and requests ===

    fun showChats() {
        // A missing session sends the user to sign-in instead of building an empty list.
        val s = session ?: return showAuth()
        val v = inflate(R.layout.screen_chats)
        val list = v.findViewById<ListView>(R.id.list)
        val empty = v.findViewById<TextView>(R.id.empty)
        val query = v.findViewById<EditText>(R.id.query)
        val bar = v.findViewById<TextView>(R.id.requests_bar)
        val rows = mutableListOf<ThreadRow>()
        val chatsAdapter = ChatsAdapter(this, rows)
        list.adapter = chatsAdapter
        // The list can be showing search results or requests; a position counts as a chat only
        // while the chats adapter is attached.
        list.setOnItemClickListener { _, _, pos, _ ->
            if (list.adapter === chatsAdapter) rows.getOrNull(pos)?.let { openChat(it.peerId, it.name) }
        }
        val avatar = v.findViewById<TextView>(R.id.avatar)
        // The email's first letter, uppercased, stands in until the avatar loads; with no email
        // the text is empty.
        avatar.text = s.email.orEmpty().take(1).uppercase()
        loadAvatar(avatar, s.userId, s)
        avatar.setOnClickListener { showSettings(null) }
        v.findViewById<View>(R.id.section).setOnClickListener { showFriends() }
        // True while the requests bar has switched the list to incoming requests; a search clears
        // it.
        val showingRequests = Ref.BooleanRef()
        val searchRows = mutableListOf<Any>()
        // Incoming requests, filled by refreshRequests and shown when the bar is tapped.
        val incoming = Ref.ObjectRef<List<UserRow>>().apply { element = emptyList() }
        val searchAdapter = Ref.ObjectRef<SearchAdapter?>()
        // User id to friendship state and request id, replaced as a whole by refreshRequests and
        // passed to searches as already-known users.
        val states = Ref.ObjectRef<HashMap<String, Pair<FriendState, Long>>>().apply { element = HashMap() }
        // Holds the delayed search posted on the handler so the keyboard's search key can cancel
        // it.
        val pending = Ref.ObjectRef<Runnable?>()
        val handler = Handler(Looper.getMainLooper())
        query.addTextChangedListener(ChatsSearchWatcher(pending, handler, query, showingRequests, searchRows, incoming,
            this, list, searchAdapter, empty, chatsAdapter, rows, s, states))
        query.setOnEditorActionListener(ChatsEditorActionListener(pending, query, handler, showingRequests, searchRows,
            incoming, this, list, searchAdapter, empty, chatsAdapter, rows, s, states))
        bar.setOnClickListener(ChatsListClickListener(showingRequests, list, chatsAdapter, empty, this, searchRows, rows, incoming, searchAdapter))
        val isCurrent = current(v, s)
        refreshRequests = {
            io({ FriendsRepository.load(s) }) { r ->
                r.onSuccess { snap ->
                    if (!isCurrent()) return@onSuccess
                    // A new map is built on each refresh rather than editing the old one.
                    states.element = HashMap(snap.rows.associate { it.uid to (it.state to it.fid) })
                    incoming.element = snap.rows.filter { it.state == FriendState.INCOMING }
                    // For example three incoming rows put 3 in the bar text; an empty list hides
                    // the bar.
                    bar.text = getString(R.string.friend_requests_bar, incoming.element.size)
                    bar.visibility = if (incoming.element.isEmpty()) View.GONE else View.VISIBLE
                }
            }
        }
        show(withTabs(v, TabBar.CHATS), null)
        // Badges are loaded once per visit; only the redraw waits on the main thread.
        io({ BadgeUi.refresh(s) }) { if (isCurrent()) chatsAdapter.notifyDataSetChanged() }
        // The requests bar (and the known states) follow the server with the thread list.
        val threads = ChatsRefresh(s, list, rows, chatsAdapter, empty)
        // Every five seconds while visible, the requests and the thread list are reloaded
        // together.
        refresher = VisibleScreenRefresh(5_000, isCurrent, { refreshRequests(); threads() }, ChatsEmptyMessage(rows, empty))
            .also { it.resume() }
    }

    /** The action button of a user row: message a friend, accept an incoming request, or send one. */
    internal fun friendAction(row: UserRow, adapter: SearchAdapter?) {
        val s = session ?: return
        when (row.state) {
            FriendState.FRIEND -> openChat(row.uid, row.name)
            // A request already sent has no action.
            FriendState.OUTGOING -> Unit
            FriendState.INCOMING -> io({ FriendsRepository.accept(row.fid, s) }) { r ->
                r.onSuccess { row.state = FriendState.FRIEND; adapter?.notifyDataSetChanged(); refreshRequests() }
                    .onFailure { toast(getString(R.string.action_failed)) }
            }
            FriendState.NONE -> io({ FriendsRepository.request(row.uid, s) }) { r ->
                r.onSuccess { row.state = FriendState.OUTGOING; adapter?.notifyDataSetChanged(); refreshRequests() }
                    .onFailure { toast(getString(R.string.action_failed)) }
            }
        }
    }

    fun showFriends() {
        val s = session ?: return showAuth()
        // Back from the friends screen returns to chats.
        show(FriendsScreen.create(this, s, { showChats() }, { openChat(it.uid, it.name) }, { showProfile(it, s) }), { showChats() })
    }

    private fun showProfile(row: UserRow, s: Supa.Session) {
        // getJSONObject(0) throws when no profile row comes back, which leads to the failure
        // dialog.
        io({ Supa.list("profiles", "select=display_name,handle,bio&id=eq.${row.uid}", s).getJSONObject(0) }) { r ->
            r.onSuccess { p ->
                val name = TextView(this).apply {
                    // A blank display name falls back to the name from the row.
                    text = p.optString("display_name").ifBlank { row.name }; textSize = 20f; setPadding(48, 32, 48, 8)
                    BadgeUi.bind(this, row.uid)
                }
                AlertDialog.Builder(this).setCustomTitle(name)
                    .setMessage("@${p.optString("handle")}\n\n${p.optString("bio")}")
                    .setPositiveButton(R.string.message_action) { _, _ -> openChat(row.uid, name.text.toString()) }
                    .setNegativeButton("إغلاق", null).show()
            }.onFailure {
                AlertDialog.Builder(this).setMessage("تعذر تحميل الحساب")
                    .setPositiveButton("إعادة المحاولة") { _, _ -> FriendsRetry(this)() }.show()
            }
        }
    }

    fun loadAvatar(view: TextView, uid: String, session: Supa.Session) = AvatarUi.bind(view, uid, session)

    // === Direct chat ===

    fun openChat(peerId: String, peerName: String) {
        // me is captured once so every helper below compares senders against the same id.
        val s = session ?: return showAuth()
        val me = s.userId
        val v = inflate(R.layout.screen_chat) as LinearLayout
        val list = v.findViewById<ListView>(R.id.messages)
        val composer = v.findViewById<EditText>(R.id.composer)
        val replyPreview = v.findViewById<View>(R.id.reply_preview)
        val replyTarget = Ref.ObjectRef<Msg?>()
        // Off until the profile's setting arrives, so nothing is marked read against it.
        val myReceipts = AtomicBoolean(false)
        val adapter = ChatAdapter(this, mutableListOf(), s, peerName)
        list.adapter = adapter
        v.findViewById<TextView>(R.id.peer_name).text = peerName
        v.findViewById<TextView>(R.id.avatar).text = peerName.take(1)
        loadAvatar(v.findViewById(R.id.avatar), peerId, s)
        v.findViewById<View>(R.id.back).setOnClickListener { showChats() }
        // Back and the back arrow both return to the chats list.
        show(v) { showChats() }
        // Set after show(), whose leave() resets it.
        inChat = true
        // Shared by reactions, the DM sync and the reply lookups so each can drop work once this
        // chat is left.
        val isCurrent = current(v, s)
        val reactions = ReactionsController(this, s, adapter, isCurrent)
        adapter.onReactionTap = ReactionShowHandler(reactions)
        adapter.onQuoteTap = ScrollToMessageHandler(adapter.rows, list, me, peerId, s, this)
        // Kept in voicePlayer so onPause and leave() can close it.
        val player = VoicePlayer(this).also { voicePlayer = it }
        adapter.onVoiceTap = { m, label -> m.audioPath?.let { player.remote(it, label, m.audioSeconds, s) } }
        val refresh = OpenChatRefresh(myReceipts, adapter.rows, reactions, this, me, peerId, s)
        // Started at once rather than waiting for onResume.
        dmSync = ForegroundDmSync(this, s, peerId, list, adapter, OpenChatToMsg(me, this), isCurrent, refresh).also { it.resume() }
        // Stored in live so leave() closes the subscription when the chat is left.
        live = Supa.subscribe("messages", s, OpenChatConnectionListener(this, me, peerId, adapter, v, s, myReceipts))
        val voice = VoiceLaunchAction(this, v, s, peerId, peerName, replyTarget, adapter, replyPreview, me)
        ComposerAction(composer, v.findViewById(R.id.send),
            OpenChatSend(composer, replyTarget, replyPreview, peerId, s, this, adapter, me, v, peerName), OpenChatRecordVoice {
                // The microphone is a runtime permission: without it MediaRecorder cannot start, so ask; the next tap records.
                if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) voice()
                else requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 712)
            })
        EmojiArt.watch(composer)
        // Stored so onBackPressed can close it before leaving the chat.
        emojiKeyboard = EmojiKeyboardController(this, v, composer, v.findViewById(R.id.emoji_btn))
        // A long press opens the full panel, which adds search to the in-place one.
        v.findViewById<View>(R.id.emoji_btn).setOnLongClickListener { EmojiPanel.open(this, composer); true }
        val action = ChatActionClickListener(this, s, peerId, adapter, peerName)
        v.findViewById<View>(R.id.attach_photo).setOnClickListener(action)
        v.findViewById<View>(R.id.shared_gallery).setOnClickListener(action)
        v.findViewById<View>(R.id.reply_cancel).setOnClickListener { replyTarget.element = null; replyPreview.visibility = View.GONE }
        // Fresh holders for start point, swipe flag and row index are made per chat, so gesture
        // state never carries over between chats.
        list.setOnTouchListener(ReplyGestureTouchListener(Ref.FloatRef(), Ref.FloatRef(), Ref.BooleanRef(),
            ReplyGesture.Tracker(resources.displayMetrics.density), Ref.IntRef(), list, adapter.rows, replyTarget, v, peerName,
            replyPreview, composer, this))
        list.setOnItemLongClickListener { _, item, pos, _ ->
            val m = adapter.rows[pos]
            val content = layoutInflater.inflate(R.layout.dialog_msg_actions, null)
            val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            val click = MessagePopupClickListener(popup, this, m, adapter, peerId, s)
            for (id in listOf(R.id.act_copy, R.id.act_share, R.id.act_delete)) content.findViewById<View>(id).setOnClickListener(click)
            content.findViewById<View>(R.id.act_reply).setOnClickListener {
                popup.dismiss(); OpenChatReplyMenu(m, replyTarget, v, peerName, replyPreview, composer, this)()
            }
            content.findViewById<View>(R.id.act_react).setOnClickListener { popup.dismiss(); OpenChatReactions(reactions, m)() }
            // Only my own messages can be deleted.
            if (!m.mine) for (id in listOf(R.id.act_divider, R.id.act_delete)) content.findViewById<View>(id).visibility = View.GONE
            ThemeStore.apply(content, ThemeStore.current(this))
            // Themed before showing so the popup matches the current palette.
            popup.showAsDropDown(item)
            true
        }
        Thread(SessionViewsRunnable(peerName, s, peerId, Ref.ObjectRef<JSONObject?>(), this, v.findViewById(R.id.peer_name),
            v, v.findViewById(R.id.peer_status))).start()
        // A missing read_receipts field counts as on; a missing row or a failed request leaves
        // receipts off.
        io({ Supa.list("profiles", "select=read_receipts&id=eq.$me", s).optJSONObject(0)?.optBoolean("read_receipts", true) }) { r ->
            r.getOrNull()?.let { on -> myReceipts.set(on); if (on && isCurrent()) refresh() }
        }
    }

    // === Channels and groups ===

    fun showChannels(groups: Boolean) {
        // groups picks between channels and groups; both use the same layout and loader.
        val s = session ?: return showAuth()
        val v = inflate(R.layout.screen_channels)
        val list = v.findViewById<ListView>(R.id.list)
        val empty = v.findViewById<TextView>(R.id.empty)
        val rows = mutableListOf<ChannelRow>()
        val adapter = ChannelsAdapter(this, rows)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, pos, _ -> rows.getOrNull(pos)?.let { openChannel(it, groups) } }
        // Tapping the chooser that is already selected does nothing.
        v.findViewById<View>(R.id.choose_channels).setOnClickListener { if (groups) showChannels(false) }
        v.findViewById<View>(R.id.choose_groups).setOnClickListener { if (!groups) showChannels(true) }
        // The selected chooser gets the card background, the other the button background.
        v.findViewById<View>(if (groups) R.id.choose_channels else R.id.choose_groups).setBackgroundResource(R.drawable.bg_card)
        v.findViewById<View>(if (groups) R.id.choose_groups else R.id.choose_channels).setBackgroundResource(R.drawable.bg_button)
        show(withTabs(v, TabBar.CHANNELS), null)
        // Reloaded every five seconds while visible.
        refresher = VisibleScreenRefresh(5_000, current(v, s), ChannelsLoadTask(s, groups, list, rows, adapter, empty), EmptyChannelsNotice(rows, empty))
            .also { it.resume() }
    }

    private fun openChannel(channel: ChannelRow, groups: Boolean) {
        val s = session ?: return showAuth()
        val me = s.userId
        val v = inflate(R.layout.screen_chat) as LinearLayout
        val list = v.findViewById<ListView>(R.id.messages)
        val composer = v.findViewById<EditText>(R.id.composer)
        // The fixed member label is used as the other party's name in this adapter, since a
        // channel has no single peer.
        val adapter = ChatAdapter(this, mutableListOf(), s, "عضو")
        list.adapter = adapter
        v.findViewById<TextView>(R.id.peer_name).text = channel.title
        v.findViewById<TextView>(R.id.avatar).apply { text = channel.title.take(1); setBackgroundResource(R.drawable.bg_channel) }
        // Photo, gallery and composer stay hidden until the role is known; only a role that may
        // post gets the composer back.
        for (id in listOf(R.id.attach_photo, R.id.shared_gallery, R.id.composer_bar)) v.findViewById<View>(id).visibility = View.GONE
        v.findViewById<View>(R.id.back).setOnClickListener { showChannels(groups) }
        show(v) { showChannels(groups) }
        val isCurrent = current(v, s)
        // Stored in live so leave() closes it when the channel is left.
        live = Supa.subscribe("channel_messages", s, MainActivityOpenChannelListener(this, channel.id, adapter, me))
        io({
            val kind = Supa.list("channels", "select=kind&id=eq.${channel.id}", s).optJSONObject(0)?.optString("kind")
            val role = Supa.list("channel_members", "select=role&channel_id=eq.${channel.id}&user_id=eq.$me", s).optJSONObject(0)?.optString("role")
            // The newest 200 by id, fetched newest first and reversed below so the list reads
            // oldest to newest.
            val msgs = Supa.list("channel_messages", "select=*&channel_id=eq.${channel.id}&order=id.desc&limit=200", s)
            Triple(kind, role, (0 until msgs.length()).map { openChannelToMsg(me, this, msgs.getJSONObject(it)) }.reversed())
        }) { r ->
            if (!isCurrent()) return@io
            // A failure shows a toast and leaves the screen with no messages and no composer.
            val (kind, role, msgs) = r.getOrElse { return@io toast(getString(R.string.action_failed)) }
            v.findViewById<TextView>(R.id.peer_status).text = if (kind == "group") "مجموعة" else "قناة"
            msgs.forEach(adapter::upsert)
            // Jumps to the newest message.
            list.setSelection(adapter.count - 1)
            // Both a null kind and a null role reach ChannelPolicy, which decides what they allow.
            val canPost = ChannelPolicy.canPost(kind, role)
            // Readers who cannot post see the broadcast notice instead of the composer.
            v.findViewById<View>(R.id.composer_bar).visibility = if (canPost) View.VISIBLE else View.GONE
            v.findViewById<View>(R.id.broadcast_notice).visibility = if (canPost) View.GONE else View.VISIBLE
        }
        ComposerAction(composer, v.findViewById(R.id.send), {
            val body = composer.text.toString().trim()
            // The field is cleared before the insert; on failure the text comes back.
            composer.setText("")
            io({ Supa.insert("channel_messages", JSONObject().put("channel_id", channel.id).put("sender", me).put("body", body), s).getJSONObject(0) }) { r ->
                r.onSuccess { if (isCurrent()) adapter.upsert(openChannelToMsg(me, this, it)) }
                    .onFailure { composer.setText(body); toast(getString(R.string.action_failed)) }
            }
        }, { toast("الرسائل الصوتية في المحادثات الخاصة بس") })
        EmojiArt.watch(composer)
        emojiKeyboard = EmojiKeyboardController(this, v, composer, v.findViewById(R.id.emoji_btn))
    }

    // === Statuses ===

    fun showStatuses() {
        val s = session ?: return showAuth()
        val v = inflate(R.layout.screen_statuses)
        val list = v.findViewById<ListView>(R.id.list)
        val empty = v.findViewById<TextView>(R.id.empty)
        val rows = mutableListOf<StatusRow>()
        val mine = mutableListOf<StatusRow>()
        val adapter = StatusesAdapter(this, rows)
        list.adapter = adapter
        // A friend's row opens all of that friend's statuses, starting at the tapped one.
        list.setOnItemClickListener { _, _, pos, _ ->
            val author = rows[pos].author
            val theirs = rows.filter { it.author == author }
            viewStatuses(theirs, theirs.indexOf(rows[pos]), s)
        }
        loadAvatar(v.findViewById(R.id.my_avatar), s.userId, s)
        v.findViewById<View>(R.id.my_status).setOnClickListener { showMyStatuses() }
        v.findViewById<View>(R.id.add_status).setOnClickListener { showStatusCompose() }
        // A tap on the empty notice retries loading.
        empty.setOnClickListener { StatusesRetry(this)() }
        show(withTabs(v, TabBar.STORIES), null)
        // Statuses refresh every ten seconds rather than five.
        refresher = VisibleScreenRefresh(10_000, current(v, s),
            StatusRefresh(s, list, rows, mine, Ref.ObjectRef<String>().apply { element = "" }, v, v.findViewById(R.id.my_status_hint), adapter, empty),
            StatusesEmptyMessage(rows, empty)).also { it.resume() }
    }

    private fun showMyStatuses() {
        val s = session ?: return showAuth()
        val v = inflate(R.layout.screen_my_statuses)
        val list = v.findViewById<ListView>(R.id.list)
        val empty = v.findViewById<TextView>(R.id.empty)
        val rows = mutableListOf<StatusRow>()
        val adapter = StatusesAdapter(this, rows)
        list.adapter = adapter
        // Tapping one of my statuses opens it alone, with a delete button.
        list.setOnItemClickListener { _, _, pos, _ -> viewMyStatus(rows[pos], s) }
        v.findViewById<View>(R.id.back).setOnClickListener { showStatuses() }
        v.findViewById<View>(R.id.add_status).setOnClickListener { showStatusCompose() }
        show(v) { showStatuses() }
        val isCurrent = current(v, s)
        // A one-shot load with no refresher; it runs again only when the screen is rebuilt.
        io({ ScreenRepository.statuses(s).mine }) { r ->
            if (!isCurrent()) return@io
            r.onSuccess { rows.addAll(it); adapter.notifyDataSetChanged(); empty.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE }
                .onFailure {
                    empty.text = "تعذر تحميل حالاتك. اضغط لإعادة المحاولة."
                    empty.visibility = View.VISIBLE
                    // The retry replaces the click listener only after a failure.
                    empty.setOnClickListener { MyStatusesRetry(this)() }
                }
        }
    }

    /**
     * The first colour is the default for new statuses and the fallback for unreadable ones.
     */
    private val statusColours = listOf("#2563EB", "#7C3AED", "#059669", "#DC2626", "#D97706", "#0F172A")

    private fun showStatusCompose() {
        val s = session ?: return showAuth()
        val v = inflate(R.layout.screen_status_compose)
        val text = v.findViewById<EditText>(R.id.status_text)
        val palette = v.findViewById<LinearLayout>(R.id.palette)
        // The chosen colour lives in this local, which the swatch taps change and publish reads.
        var bg = statusColours[0]
        for (c in statusColours) palette.addView(TextView(this).apply {
            setBackgroundColor(Color.parseColor(c)); contentDescription = "خلفية $c"
            // Tapping a swatch recolours the whole screen as a preview.
            setOnClickListener { bg = c; v.setBackgroundColor(Color.parseColor(c)) }
        }, LinearLayout.LayoutParams(dp(44, this), dp(44, this)).apply { marginEnd = dp(8, this@MainActivity) })
        v.findViewById<View>(R.id.back).setOnClickListener { showStatuses() }
        val publish = v.findViewById<Button>(R.id.publish)
        publish.setOnClickListener {
            val body = text.text.toString().trim()
            // A blank status is refused with the hint as the field error.
            if (body.isEmpty()) { text.error = getString(R.string.status_hint); return@setOnClickListener }
            // Disabled until the insert returns; only a failure enables it again, since success
            // leaves the screen.
            publish.isEnabled = false
            io({ Supa.insert("statuses", JSONObject().put("author", s.userId).put("body", body).put("bg", bg), s) }) { r ->
                r.onSuccess { toast(getString(R.string.status_posted)); showMyStatuses() }
                    .onFailure { publish.isEnabled = true; toast(getString(R.string.action_failed)) }
            }
        }
        show(v) { showStatuses() }
    }

    private fun statusBg(view: View, bg: String) =
        view.setBackgroundColor(runCatching { Color.parseColor(bg) }.getOrDefault(Color.parseColor(statusColours[0])))

    /** A friend's statuses one by one, with the counter and progress; a tap on the text goes on. */
    private fun viewStatuses(items: List<StatusRow>, start: Int, s: Supa.Session) {
        val d = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val v = layoutInflater.inflate(R.layout.dialog_status_full, null)
        // A start of -1, which indexOf returns for a row it cannot find, becomes 0.
        var i = start.coerceAtLeast(0)
        fun render() {
            val st = items[i]
            v.findViewById<TextView>(R.id.full_author).text = st.name
            v.findViewById<TextView>(R.id.full_time).text = st.at
            v.findViewById<TextView>(R.id.full_counter).text = "${i + 1}/${items.size}"
            // Integer percent of statuses seen; the second of three gives 66.
            v.findViewById<ProgressBar>(R.id.full_progress).progress = (i + 1) * 100 / items.size
            v.findViewById<TextView>(R.id.full_body).apply { text = st.body; statusBg(this, st.bg) }
            v.findViewById<View>(R.id.full_delete).visibility = if (st.mine) View.VISIBLE else View.GONE
        }
        // Tapping past the last status closes the viewer.
        v.findViewById<View>(R.id.full_body).setOnClickListener { if (i < items.size - 1) { i++; render() } else d.dismiss() }
        v.findViewById<View>(R.id.full_back).setOnClickListener { d.dismiss() }
        // The viewer closes only after the delete succeeds.
        v.findViewById<View>(R.id.full_delete).setOnClickListener { deleteStatus(items[i], s) { d.dismiss() } }
        render(); d.setContentView(v); d.show()
    }

    private fun viewMyStatus(st: StatusRow, s: Supa.Session) {
        val d = Dialog(this)
        val v = layoutInflater.inflate(R.layout.dialog_status_view, null)
        val avatar = v.findViewById<TextView>(R.id.status_avatar)
        avatar.text = st.name.take(1); loadAvatar(avatar, st.author, s)
        v.findViewById<TextView>(R.id.status_author).text = st.name
        v.findViewById<TextView>(R.id.status_time).text = st.at
        v.findViewById<TextView>(R.id.status_body).apply { text = st.body; statusBg(this, st.bg) }
        v.findViewById<View>(R.id.status_close).setOnClickListener { d.dismiss() }
        v.findViewById<View>(R.id.status_delete).apply {
            visibility = if (st.mine) View.VISIBLE else View.GONE
            setOnClickListener { deleteStatus(st, s) { d.dismiss(); showMyStatuses() } }
        }
        ThemeStore.apply(v, ThemeStore.current(this))
        d.setContentView(v); d.show()
    }

    /**
     * The author filter means the server deletes only rows the signed-in user wrote.
     */
    private fun deleteStatus(st: StatusRow, s: Supa.Session, done: () -> Unit) = confirm("تحذف الحالة دي؟") {
        io({ Supa.delete("statuses", "id=eq.${st.id}&author=eq.${s.userId}", s) }) { r ->
            r.onSuccess { done() }.onFailure { toast(getString(R.string.action_failed)) }
        }
    }

    /** dialog_confirm: [onOk] runs only after the confirm button. */
    internal fun confirm(message: String, onOk: () -> Unit) {
        // Cancel only dismisses, so onOk never runs for it.
        val d = Dialog(this)
        val v = layoutInflater.inflate(R.layout.dialog_confirm, null)
        v.findViewById<TextView>(R.id.confirm_msg).text = message
        v.findViewById<View>(R.id.confirm_cancel).setOnClickListener { d.dismiss() }
        v.findViewById<View>(R.id.confirm_ok).setOnClickListener { d.dismiss(); onOk() }
        ThemeStore.apply(v, ThemeStore.current(this))
        d.setContentView(v); d.show()
    }

    // === Settings ===

    fun showSettings(section: String?) {
        val s = session ?: return showAuth()
        // No section means the settings home, with back going to chats.
        if (section == null) return show(SettingsSections.home(this, { showChats() }, { showSettings(it) })) { showChats() }
        val v = inflate(R.layout.screen_settings)
        SettingsSections.detail(v, section)
        v.findViewById<View>(R.id.back).setOnClickListener { showSettings(null) }
        val profileStatus = v.findViewById<TextView>(R.id.profile_status)
        loadAvatar(v.findViewById(R.id.profile_photo), s.userId, s)
        v.findViewById<View>(R.id.profile_photo_btn).setOnClickListener { photos.choose(AvatarPicked(this, s, profileStatus, v)) }
        val name = v.findViewById<EditText>(R.id.edit_name)
        val handle = v.findViewById<EditText>(R.id.edit_handle)
        val bio = v.findViewById<EditText>(R.id.edit_bio)
        // Each switch maps to the profile column it writes.
        val switches = mapOf(R.id.sw_searchable to "searchable", R.id.sw_online to "show_online", R.id.sw_receipts to "read_receipts")
        val privacy = PrivacyUpdate(s, this, v.findViewById(R.id.privacy_status), applyingPrivacy)
        for ((id, field) in switches) v.findViewById<Switch>(id).setOnCheckedChangeListener { b, on ->
            if (!applyingPrivacy.element) privacy(b as Switch, field, on)
        }
        // The form and switches are filled off the main thread after the screen is shown, so
        // fields start empty.
        Thread(SessionFormRunnable(s, this, name, handle, bio, v.findViewById(R.id.sw_searchable), v.findViewById(R.id.sw_online))).start()
        v.findViewById<View>(R.id.save_profile).setOnClickListener {
            val body = JSONObject().put("display_name", name.text.toString().trim())
                .put("handle", FriendsRepository.cleanQuery(handle.text.toString())).put("bio", bio.text.toString().trim())
            io({ Supa.update("profiles", "id=eq.${s.userId}", body, s) }) { r ->
                profileStatus.text = if (r.getOrNull()?.length() == 1) getString(R.string.saved_ok) else "حصلت مشكلة في الحفظ، جرّب تاني"
                profileStatus.visibility = View.VISIBLE
            }
        }
        v.findViewById<TextView>(R.id.user_name).text = s.email.orEmpty()
        // The stored session is cleared before the sign-in screen is shown.
        v.findViewById<View>(R.id.sign_out).setOnClickListener { store.clear(); session = null; showAuth() }
        v.findViewById<View>(R.id.theme_dark).setOnClickListener { ThemeStore.set(this, ThemeStore.DARK); ThemeStore.apply(v, ThemeStore.DARK) }
        // The theme is saved and applied to this screen at once; other screens pick it up when
        // rebuilt.
        v.findViewById<View>(R.id.theme_light).setOnClickListener { ThemeStore.set(this, ThemeStore.LIGHT); ThemeStore.apply(v, ThemeStore.LIGHT) }
        v.findViewById<View>(R.id.font_btn).setOnClickListener { showCustomization() }
        v.findViewById<View>(R.id.feedback_btn).setOnClickListener { open(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@ping.app"))) }
        v.findViewById<View>(R.id.open_website).setOnClickListener { open(Intent(Intent.ACTION_VIEW, Uri.parse("https://ping.app"))) }
        v.findViewById<View>(R.id.share_apk).setOnClickListener { ApkShare.open(this) }
        v.findViewById<TextView>(R.id.version).text =
            "الإصدار ${BidiFormatter.getInstance(true).unicodeWrap("${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", TextDirectionHeuristics.LTR)}"
        v.findViewById<View>(R.id.check_update).setOnClickListener { UpdateChecker.check(this) }
        v.findViewById<TextView>(R.id.emoji_attribution).text = "رسومات الإيموجي: صور بديلة بسيطة مضمّنة في التطبيق"
        val about = v.findViewById<LinearLayout>(R.id.settings_group_about)
        val license = LicenseText(this)
        // One row per file in the licenses asset folder; a null listing adds none.
        for (file in assets.list("licenses").orEmpty()) about.addView(TextView(this).apply {
            text = "رخصة $file"; setTextColor(getColor(R.color.primary)); setPadding(0, 12, 0, 12)
            setOnClickListener { AlertDialog.Builder(this@MainActivity).setTitle(file).setMessage(license(file)).setPositiveButton("إغلاق", null).show() }
        })
        show(v) { showSettings(null) }
    }

    /**
     * Each change is saved by CustomizationScreens; the screen is rebuilt so it shows it. It is drawn in the active
     * palette (as its sub-screens are), so show()'s re-theming is skipped: it would remap palette colours that equal
     * base ones (the light text is the dark field colour).
     */
    private fun showCustomization() {
        // Built by hand rather than through show(), which would re-theme it, as the comment above
        // explains; leave() still runs first.
        leave(); root.removeAllViews(); root.addView(CustomizationScreens.home(this, { showSettings("theme") }, { showCustomization() }))
        back = { showSettings("theme") }
    }

    private fun open(intent: Intent) =
        runCatching { startActivity(intent) }.onFailure { toast("مفيش تطبيق متاح يفتح الرابط") }

    companion object {
        /**
         * An ISO 8601 UTC timestamp with milliseconds and a literal Z, in US locale so digits are
         * always ASCII.
         */
        private fun iso(now: Date = Date()) =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(now)

        fun onProgressFormClick(emailInput: EditText, titleView: TextView, progress: ProgressBar, send: Button, verify: Button,
                                google: Button, activity: MainActivity, errorView: TextView, codeInput: EditText, clicked: View) {
            val email = emailInput.text.toString().trim()
            // Which button was pressed decides between sending a code and verifying one.
            val verifying = clicked === verify
            val code = codeInput.text.toString().trim()
            errorView.visibility = View.GONE
            // A bad email stops both actions before any request.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return activity.showFail(errorView, "اكتب إيميل صحيح")
            if (verifying && code.isEmpty()) return activity.showFail(errorView, "اكتب الكود اللي وصلك على الإيميل")
            activity.setBusy(progress, send, verify, google, true)
            // Sending returns null, which the callback reads as a code sent; verifying returns the
            // session.
            activity.io({ if (verifying) Supa.verifyCode(email, code) else null.also { Supa.sendCode(email) } }) { r ->
                activity.setBusy(progress, send, verify, google, false)
                r.onSuccess { s ->
                    if (s != null) { activity.store.save(s); activity.session = s; activity.showChats(); return@io }
                    // After a code is sent the code field and the verify button appear, and send
                    // becomes resend.
                    codeInput.visibility = View.VISIBLE; verify.visibility = View.VISIBLE
                    send.setText(R.string.resend); titleView.setText(R.string.code_sent)
                    codeInput.requestFocus()
                }.onFailure {
                    // A failed verify gets its own message about a wrong or expired code.
                    activity.showFail(errorView, if (verifying) "الكود غلط أو انتهى، اطلب كود جديد" else activity.getString(R.string.action_failed))
                }
            }
        }

        fun onChatsEditorAction(pendingSearch: Ref.ObjectRef<Runnable?>, query: EditText, handler: Handler, showingRequests: Ref.BooleanRef,
                                searchRows: MutableList<Any>, incoming: Ref.ObjectRef<List<UserRow>>, activity: MainActivity, listView: ListView,
                                searchAdapter: Ref.ObjectRef<SearchAdapter?>, empty: TextView, chatsAdapter: ChatsAdapter,
                                rows: MutableList<ThreadRow>, session: Supa.Session,
                                states: Ref.ObjectRef<HashMap<String, Pair<FriendState, Long>>>, view: TextView, actionId: Int, event: KeyEvent?): Boolean {
            // Only the search action or Enter is handled; other editor actions pass on.
            if (actionId != EditorInfo.IME_ACTION_SEARCH && event?.keyCode != KeyEvent.KEYCODE_ENTER) return false
            // The keyboard's search key runs the search now instead of after the typing pause.
            pendingSearch.element?.let(handler::removeCallbacks)
            (activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
            runChatsSearch(showingRequests, searchRows, incoming, activity, listView, searchAdapter, empty, chatsAdapter, rows, session,
                states, query.text.toString())
            return true
        }

        /** Runs an account search from the chats tab; a query under two letters shows the chats again. */
        fun runChatsSearch(showingRequests: Ref.BooleanRef, searchRows: MutableList<Any>, incoming: Ref.ObjectRef<List<UserRow>>,
                           activity: MainActivity, listView: ListView, searchAdapter: Ref.ObjectRef<SearchAdapter?>, empty: TextView,
                           chatsAdapter: ChatsAdapter, rows: MutableList<ThreadRow>, session: Supa.Session,
                           states: Ref.ObjectRef<HashMap<String, Pair<FriendState, Long>>>, query: String) {
            showingRequests.element = false
            // A query under two characters after cleaning, such as "a", restores the chats list.
            if (FriendsRepository.cleanQuery(query).length < 2) {
                searchAdapter.element = null
                listView.adapter = chatsAdapter
                empty.setText(R.string.no_chats)
                empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
                return
            }
            // Known users become rows with blank names and handles; incoming requests are added
            // only when their id is not already in states.
            val known = states.element.map { (uid, st) -> UserRow(uid, "", "", st.first, st.second) } +
                incoming.element.filter { it.uid !in states.element }
            activity.io({ FriendsRepository.search(query, session, known) }) { r ->
                if (activity.session?.userId != session.userId || showingRequests.element) return@io
                val found = r.getOrElse {
                    // A failed search leaves the current adapter and shows the failure text.
                    empty.setText(R.string.action_failed); empty.visibility = View.VISIBLE; return@io
                }
                searchRows.clear()
                // The results sit under a section header row, which is why the list holds Any.
                searchRows.add(SectionRow(activity.getString(R.string.results_section)))
                searchRows.addAll(found)
                // The action callback reads searchAdapter.element at tap time so it redraws
                // whichever adapter is attached then.
                searchAdapter.element = SearchAdapter(activity, searchRows) { activity.friendAction(it, searchAdapter.element) }
                listView.adapter = searchAdapter.element
                empty.setText(R.string.no_results)
                empty.visibility = if (found.isEmpty()) View.VISIBLE else View.GONE
            }
        }

        /** The requests bar switches the list between the chats and the incoming requests. */
        fun onChatsListClick(showingRequests: Ref.BooleanRef, listView: ListView, chatsAdapter: ChatsAdapter, empty: TextView,
                             activity: MainActivity, searchRows: MutableList<Any>, rows: List<ThreadRow>, incoming: Ref.ObjectRef<List<UserRow>>,
                             searchAdapter: Ref.ObjectRef<SearchAdapter?>, clicked: View) {
            // Each tap toggles between requests and chats.
            showingRequests.element = !showingRequests.element
            if (!showingRequests.element) {
                listView.adapter = chatsAdapter
                empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
                return
            }
            searchRows.clear()
            searchRows.add(SectionRow(activity.getString(R.string.friend_requests)))
            searchRows.addAll(incoming.element)
            searchAdapter.element = SearchAdapter(activity, searchRows) { activity.friendAction(it, searchAdapter.element) }
            listView.adapter = searchAdapter.element
            // The requests view never shows the empty notice, even with no requests.
            empty.visibility = View.GONE
        }

        fun openChatToMsg(me: String, activity: MainActivity, r: JSONObject): Msg = Msg(
            id = r.getLong("id"),
            mine = r.optString("sender") == me,
            body = r.optString("body"),
            kind = when { !r.isNull("audio_path") -> "audio"; !r.isNull("media_path") -> "media"; else -> "text" },
            mediaPath = r.optString("media_path").takeUnless { r.isNull("media_path") },
            audioPath = r.optString("audio_path").takeUnless { r.isNull("audio_path") },
            audioSeconds = r.optInt("audio_seconds"),
            time = ScreenRepository.timeLabel(r.optString("created_at")),
            readAt = r.optString("read_at").takeUnless { r.isNull("read_at") },
            replyTo = r.optLong("reply_to").takeUnless { r.isNull("reply_to") },
        )

        fun openChannelToMsg(me: String, activity: MainActivity, r: JSONObject): Msg =
            Msg(r.getLong("id"), r.optString("sender") == me, r.optString("body"), time = ScreenRepository.timeLabel(r.optString("created_at")))

        /** Marks the peer's listed messages to me as read; nothing is sent for an empty list. */
        fun markRead(activity: MainActivity, me: String, peerId: String, session: Supa.Session, ids: List<Long>) {
            // An empty list sends no request.
            if (ids.isEmpty()) return
            Thread {
                runCatching {
                    // The filters restrict the update to unread messages the peer sent to me,
                    // whatever ids are listed.
                    Supa.update("messages", "id=in.(${ids.joinToString(",")})&sender=eq.$peerId&recipient=eq.$me&read_at=is.null",
                        JSONObject().put("read_at", iso()), session)
                }
            }.start()
        }

        fun doSend(composer: EditText, replyTarget: Ref.ObjectRef<Msg?>, replyPreview: View, peerId: String, session: Supa.Session,
                   activity: MainActivity, adapter: ChatAdapter, me: String, v: View, peerName: String) {
            val body = composer.text.toString().trim()
            // A blank message is not sent and the composer keeps its text.
            if (body.isEmpty()) return
            val reply = replyTarget.element
            // The composer and the reply preview are cleared before the insert, so the user can
            // type the next message at once.
            composer.setText("")
            replyTarget.element = null; replyPreview.visibility = View.GONE
            // No reply is sent as JSON null so the column is stored empty.
            val row = JSONObject().put("sender", me).put("recipient", peerId).put("body", body).put("reply_to", reply?.id ?: JSONObject.NULL)
            activity.io({ Supa.insert("messages", row, session).getJSONObject(0) }) { r ->
                r.onSuccess { if (activity.root.getChildAt(0) === v) adapter.upsert(openChatToMsg(me, activity, it)) }
                    .onFailure {
                        // The text and the reply come back so nothing typed is lost.
                        if (activity.root.getChildAt(0) === v && composer.text.isEmpty()) {
                            composer.setText(body)
                            if (reply != null) chooseReply(replyTarget, v, peerName, replyPreview, composer, activity, reply)
                        }
                        Toast.makeText(activity, R.string.action_failed, Toast.LENGTH_SHORT).show()
                    }
            }
        }

        fun chooseReply(replyTarget: Ref.ObjectRef<Msg?>, v: View, peerName: String, replyPreview: View, composer: EditText,
                        activity: MainActivity, msg: Msg) {
            replyTarget.element = msg
            // The quote shows the sender as you or the peer's name and at most the first 100
            // characters.
            EmojiArt.render(v.findViewById(R.id.reply_label), "↩ ${if (msg.mine) "أنت" else peerName}\n${msg.body.take(100)}")
            replyPreview.visibility = View.VISIBLE
            // Focus moves to the composer so the user can type the reply right away.
            composer.requestFocus()
        }

        /** A horizontal swipe on a message picks it as the reply target; other touches go on to the list. */
        internal fun onReplyGestureTouch(startX: Ref.FloatRef, startY: Ref.FloatRef, swiping: Ref.BooleanRef, tracker: ReplyGesture.Tracker,
                                index: Ref.IntRef, listView: ListView, rows: List<Msg>, replyTarget: Ref.ObjectRef<Msg?>, chatView: View,
                                peerName: String, replyPreview: View, composer: EditText, activity: MainActivity, v: View, ev: MotionEvent?): Boolean {
            ev ?: return false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX.element = ev.x; startY.element = ev.y; swiping.element = false; tracker.reset()
                    // The row under the finger is remembered at touch down; a touch outside any
                    // row gives a position that getOrNull turns into null.
                    index.element = listView.pointToPosition(ev.x.toInt(), ev.y.toInt())
                }
                // Only the first movement the tracker accepts as a swipe starts it; later moves do
                // nothing more.
                MotionEvent.ACTION_MOVE -> if (tracker.move(ev.x - startX.element, ev.y - startY.element) && !swiping.element) {
                    swiping.element = true
                    // The list sees its touch end here, so its pending long press (the actions popup) is dropped.
                    MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL; listView.onTouchEvent(this); recycle() }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val msg = rows.getOrNull(index.element)
                    // A swipe picks the reply only when it ends with a lift over a real row; a
                    // cancel just resets.
                    if (swiping.element && ev.actionMasked == MotionEvent.ACTION_UP && msg != null) {
                        chooseReply(replyTarget, chatView, peerName, replyPreview, composer, activity, msg)
                        swiping.element = false
                        return true
                    }
                    swiping.element = false
                }
            }
            // True while swiping, so the list gets no move events during the gesture.
            return swiping.element
        }

        fun onMessagePopupClick(popup: PopupWindow, activity: MainActivity, msg: Msg, adapter: ChatAdapter, peerId: String,
                                session: Supa.Session, clicked: View) {
            // The popup closes first for every action.
            popup.dismiss()
            when (clicked.id) {
                R.id.act_copy -> {
                    (activity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Ping", msg.body))
                    Toast.makeText(activity, "اتنسخت الرسالة", Toast.LENGTH_SHORT).show()
                }
                R.id.act_share -> activity.open(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg.body), "مشاركة الرسالة"))
                // Deletion asks for confirmation first.
                R.id.act_delete -> activity.confirm("تحذف الرسالة دي عند الطرفين؟") {
                    // The filters mean only my own message to this peer can match.
                    activity.io({ Supa.delete("messages", "id=eq.${msg.id}&sender=eq.${session.userId}&recipient=eq.$peerId", session) }) { r ->
                        if (r.getOrNull()?.length() == 1) adapter.remove(msg.id)
                        else Toast.makeText(activity, R.string.action_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        fun onChatActionClick(activity: MainActivity, session: Supa.Session, peerId: String, adapter: ChatAdapter, peerName: String, v: View) {
            when (v.id) {
                R.id.attach_photo -> activity.photos.choose(PhotoPickedHandler(activity, session, peerId, adapter, session.userId))
                // The shared gallery is opened for this peer only.
                R.id.shared_gallery -> SharedGallery.show(activity, session, peerId)
            }
        }

        /** Fills the profile form and the privacy switches from the stored profile; runs off the main thread. */
        fun runSessionForm(session: Supa.Session, activity: MainActivity, name: EditText, handle: EditText, bio: EditText,
                           searchable: Switch, online: Switch) {
            // Runs on a background thread; a failed load or missing row leaves the form empty.
            val p = runCatching {
                Supa.list("profiles", "select=display_name,handle,bio,searchable,show_online,read_receipts&id=eq.${session.userId}", session).getJSONObject(0)
            }.getOrNull() ?: return
            activity.runOnUiThread {
                name.setText(p.optString("display_name")); handle.setText(p.optString("handle")); bio.setText(p.optString("bio"))
                // Set around the switch updates so their listeners do not save the values just
                // loaded.
                activity.applyingPrivacy.element = true
                searchable.isChecked = p.optBoolean("searchable", true)
                online.isChecked = p.optBoolean("show_online", true)
                // The receipts switch is not passed in, so it is found from the root view; if
                // absent, nothing is set.
                searchable.rootView.findViewById<Switch>(R.id.sw_receipts)?.isChecked = p.optBoolean("read_receipts", true)
                activity.applyingPrivacy.element = false
            }
        }

        /** Fills the chat header with the peer's name and handle (or last seen); runs off the main thread. */
        fun runSessionViews(peerName: String, session: Supa.Session, peerId: String, profile: Ref.ObjectRef<JSONObject?>, activity: MainActivity,
                            titleView: TextView, view: View, statusView: TextView) {
            // A failed load is kept as null, which the header shows as an unknown user.
            val p = runCatching {
                Supa.list("profiles", "select=display_name,handle,show_online,last_seen&id=eq.$peerId", session).getJSONObject(0)
            }.getOrNull()
            profile.element = p
            activity.runOnUiThread {
                // The header is left alone if the user has left this chat.
                if (activity.root.getChildAt(0) !== view) return@runOnUiThread
                // A blank or missing display name falls back to the name the chat was opened with.
                titleView.text = p?.optString("display_name")?.ifBlank { null } ?: peerName
                BadgeUi.bind(titleView, peerId)
                statusView.text = when {
                    p == null -> activity.getString(R.string.unknown_user)
                    // Last seen is shown only when the peer shares online status and has a value;
                    // otherwise the handle is shown.
                    p.optBoolean("show_online", true) && !p.isNull("last_seen") ->
                        "آخر ظهور ${ScreenRepository.timeLabel(p.optString("last_seen"))}"
                    else -> "@${p.optString("handle")}"
                }
            }
        }
    }
}
