/*
 * Builds the friends screen as one vertical view tree whose three tab buttons switch a local mode,
 * and render() rebuilds a shared rows list behind a SearchAdapter. Loads, searches and friend
 * actions run FriendsRepository calls on plain threads and hand results back through
 * runOnUiThread. All screen state lives in local variables captured by these closures. Every
 * callback first checks isCurrent(), so results arriving after the signed-in account changes are
 * dropped. create() calls render() for the empty state and then load(), before returning the root.
 */
package app.ping

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/** Friends manager: accepted list, incoming/outgoing requests, and an add
 *  flow that searches accounts by name or handle. */
object FriendsScreen {

    /**
     * isCurrent by default compares the stored session's userId with s.userId, and loader by
     * default calls FriendsRepository.load(s); both can be replaced.
     */
    fun create(
        a: Activity, s: Supa.Session,
        onBack: () -> Unit,
        onChat: (UserRow) -> Unit,
        onProfile: (UserRow) -> Unit,
        isCurrent: () -> Boolean = {
            SessionStore(a).load()?.userId == s.userId
        },
        loader: () -> FriendsRepository.Snapshot = { FriendsRepository.load(s) }
    ): View {
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            // Right-to-left direction mirrors the child order, so the tabs and header lay out
            // starting from the right.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundResource(R.drawable.bg_wallpaper)
        }

        root.addView(TextView(a).apply {
            text = "← الأصدقاء"
            textSize = 23f
            setTextColor(a.getColor(R.color.text))
            setPadding(dp(a, 16), dp(a, 18), dp(a, 16), dp(a, 18))
            // The header label also works as the back control.
            setOnClickListener { onBack() }
        })

        // The tab buttons are added later by tabButton, once the closures they call exist.
        val tabs = LinearLayout(a)
        root.addView(tabs)

        val searchPanel = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 8))
        }
        val query = EditText(a).apply {
            tag = "friends_query"
            hint = "الاسم أو @المعرف، حرفين على الأقل"
            setSingleLine(); imeOptions = EditorInfo.IME_ACTION_SEARCH
            setTextColor(a.getColor(R.color.text))
            setHintTextColor(a.getColor(R.color.text_dim))
            setBackgroundResource(R.drawable.bg_field)
            setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 10))
        }
        val searchBtn = Button(a).apply {
            tag = "friends_search"
            text = "بحث عن حساب"
            setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.bg_button)
        }
        searchPanel.addView(query); searchPanel.addView(searchBtn)
        root.addView(searchPanel)

        val status = TextView(a).apply {
            tag = "friends_status"
            setTextColor(a.getColor(R.color.text_dim)); textSize = 14f
            setPadding(dp(a, 16), dp(a, 12), dp(a, 16), dp(a, 12))
        }
        root.addView(status)

        val list = ListView(a).apply {
            tag = "friends_list"
            dividerHeight = 1
            cacheColorHint = Color.TRANSPARENT
        }
        // A height of 0 with weight 1 makes the list take all space left under the header, tabs,
        // search panel and status.
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // Loads bump loadGeneration, searches and tab switches bump searchGeneration, and a
        // background result is applied only if the value it captured is still current, so a newer
        // action of the same kind always wins.
        var mode = "friends"
        var snapshot = FriendsRepository.Snapshot(emptyList())
        // null means no search has run yet, which render() reports differently from an empty
        // result list.
        var searchResults: List<UserRow>? = null
        var loadGeneration = 0
        var searchGeneration = 0
        // While true, row actions, searches and status-tap reloads are ignored until the pending
        // save finishes or fails.
        var busy = false
        // Holds both UserRow and SectionRow entries, so item clicks cast and skip section headers.
        val rows = mutableListOf<Any>()
        // Assigned below; the row action needs it before it is defined.
        lateinit var load: () -> Unit

        fun handleAction(row: UserRow) {
            if (busy || !isCurrent()) return
            if (row.state == FriendState.FRIEND) {
                onChat(row); return
            }
            // Outgoing requests have no row action; only accept, new request and opening chat
            // exist.
            if (row.state == FriendState.OUTGOING) return
            // Disabling the list blocks further taps; only the UI callbacks below clear busy
            // again.
            busy = true; list.isEnabled = false
            status.text = "جاري حفظ الطلب…"
            Thread {
                try {
                    // Incoming rows are accepted by row.fid, and every other non-friend row sends
                    // a new request to row.uid.
                    if (row.state == FriendState.INCOMING) {
                        FriendsRepository.accept(row.fid, s)
                    } else {
                        FriendsRepository.request(row.uid, s)
                    }
                    a.runOnUiThread {
                        if (!isCurrent()) return@runOnUiThread
                        // A successful save reloads everything, so the row's new state always
                        // comes from the loader.
                        busy = false; list.isEnabled = true; load()
                    }
                } catch (e: Exception) {
                    a.runOnUiThread {
                        if (isCurrent()) {
                            busy = false; list.isEnabled = true
                            // On failure nothing reloads, and the list keeps its old states.
                            status.text = "تعذر حفظ الطلب. راجع حالة الطلب قبل المحاولة تاني."
                        }
                    }
                }
            }.start()
        }

        val adapter = SearchAdapter(a, rows) { row -> handleAction(row) }
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val row = rows.getOrNull(position) as? UserRow
            // Tapping the whole row opens the profile, separate from the adapter callback that
            // runs handleAction.
            if (row != null) onProfile(row)
        }

        fun render() {
            // Each render starts from an empty rows list, so nothing from a previous tab remains.
            rows.clear()
            searchPanel.visibility = if (mode == "add") View.VISIBLE else View.GONE
            when (mode) {
                "friends" -> {
                    val friends = snapshot.rows.filter { it.state == FriendState.FRIEND }
                    rows.addAll(friends)
                    status.text = if (friends.isEmpty()) {
                        "لسه مفيش أصدقاء. افتح إضافة وابحث بالاسم أو المعرف."
                    } else {
                        "${friends.size} صديق، اضغط على الحساب لعرض ملفه"
                    }
                }
                "requests" -> {
                    val incoming = snapshot.rows.filter { it.state == FriendState.INCOMING }
                    val outgoing = snapshot.rows.filter { it.state == FriendState.OUTGOING }
                    // Headers are added only for non-empty groups, so rows is empty exactly when
                    // both groups are.
                    if (incoming.isNotEmpty()) {
                        rows.add(SectionRow("طلبات واردة"))
                        rows.addAll(incoming)
                    }
                    if (outgoing.isNotEmpty()) {
                        rows.add(SectionRow("طلبات أرسلتها"))
                        rows.addAll(outgoing)
                    }
                    status.text = if (rows.isEmpty()) {
                        "مفيش طلبات صداقة حاليًا"
                    } else {
                        "قبول الطلب يضيف الحساب لقائمة أصدقائك"
                    }
                }
                else -> {
                    // The else branch serves "add" and any other mode value.
                    searchResults?.let { rows.addAll(it) }
                    status.text = when {
                        searchResults == null ->
                            "البحث للحسابات اللي سمحت بالظهور فقط. مش بنقرأ جهات اتصالك."
                        searchResults!!.isEmpty() ->
                            "مفيش نتائج متاحة. راجع المعرف وإعدادات الظهور."
                        else -> "${searchResults!!.size} نتيجة، حتى ٢٠ حساب في البحث"
                    }
                }
            }
            // The capped notice is appended in every mode, after the tab-specific text.
            if (snapshot.capped) status.append("\nمعروض أحدث ١٠٠٠ علاقة كحد أقصى.")
            adapter.notifyDataSetChanged()
            ThemeStore.apply(root, ThemeStore.current(a))
        }

        load = {
            status.text = "جاري تحميل الأصدقاء والطلبات…"
            val generation = ++loadGeneration
            Thread {
                try {
                    val fresh = loader()
                    a.runOnUiThread {
                        if (!isCurrent() || generation != loadGeneration) return@runOnUiThread
                        snapshot = fresh
                        // Keeps search results in step with the new snapshot: a result that was
                        // just requested is replaced by its fresh row and so shows the new state.
                        // Results not found in the snapshot stay as they were.
                        searchResults = searchResults?.map { result ->
                            fresh.rows.firstOrNull { it.uid == result.uid } ?: result
                        }
                        render()
                    }
                } catch (e: Exception) {
                    a.runOnUiThread {
                        if (isCurrent() && generation == loadGeneration) {
                            // The status line is tappable (see below), so this message doubles as
                            // the retry control.
                            status.text = "تعذر التحميل. اضغط هنا لإعادة المحاولة."
                        }
                    }
                }
            }.start()
        }

        fun runSearch() {
            if (busy || !isCurrent()) return
            val clean = FriendsRepository.cleanQuery(query.text.toString())
            // The length check applies to the cleaned text, so input that cleans down to one
            // character only sets a field error and starts no thread.
            if (clean.length < 2) {
                query.error = "اكتب حرفين على الأقل"; return
            }
            val generation = ++searchGeneration
            status.text = "جاري البحث…"
            Thread {
                try {
                    // The current snapshot rows are passed along with the query, together with the
                    // session.
                    val found = FriendsRepository.search(clean, s, snapshot.rows)
                    a.runOnUiThread {
                        // A late result is also dropped if the user left the add tab.
                        if (isCurrent() && generation == searchGeneration && mode == "add") {
                            searchResults = found; render()
                        }
                    }
                } catch (e: Exception) {
                    a.runOnUiThread {
                        if (isCurrent() && generation == searchGeneration) {
                            status.text = "تعذر البحث. حاول تاني، ومش هنوسع خصوصية أي حساب."
                        }
                    }
                }
            }.start()
        }

        fun setMode(value: String) {
            // Bumping here discards any search still in flight, so late results cannot repaint the
            // tab just opened. A load still lands: its snapshot feeds every tab.
            searchGeneration++
            mode = value; render()
        }
        // Each button gets weight 1 and width 0, so the three tabs share the row equally.
        fun tabButton(label: String, value: String) {
            tabs.addView(Button(a).apply {
                text = label; textSize = 14f; setTextColor(a.getColor(R.color.text))
                backgroundTintList = ColorStateList
                    .valueOf(a.getColor(R.color.card))
                setOnClickListener { setMode(value) }
            }, LinearLayout.LayoutParams(0, dp(a, 50), 1f))
        }
        tabButton("أصدقائي", "friends")
        tabButton("الطلبات", "requests")
        tabButton("إضافة", "add")

        searchBtn.setOnClickListener { runSearch() }
        query.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { runSearch(); true } else false
        }
        // load() itself never checks busy, so this guard keeps a retry from running while a save
        // is pending.
        status.setOnClickListener { if (!busy) load() }
        // render() first shows the empty friends tab, and load() then fills it.
        render(); load()
        return root
    }

    /**
     * Converts dp to pixels and truncates toward zero, for example 16 at density 2.75 gives 44.
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()
}
