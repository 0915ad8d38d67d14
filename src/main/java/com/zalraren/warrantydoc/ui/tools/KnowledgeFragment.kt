/*
 * Shows a searchable, offline list of articles read from a bundled JSON resource and opens any
 * tapped article in a dialog. The view setup builds the adapter, loads all articles once into
 * memory, then renders the full list. Each edit to the search box re-filters that in-memory list
 * and swaps the result into the adapter. Row clicks flow from the adapter's callback back into the
 * fragment's dialog method.
 */
package com.zalraren.warrantydoc.ui.tools

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalraren.warrantydoc.R
import java.io.Serializable
import org.json.JSONObject

/**
 * 知识百科
 * 离线知识库 + 关键词搜索 + 分类浏览 + AlertDialog 详情。
 *
 * 数据：res/raw/knowledge_kb.json
 * 搜索：标题／摘要／分类三方 contains 匹配（不区分大小写）
 */
class KnowledgeFragment : Fragment() {

    /**
     * One row of the knowledge base; category is copied from the enclosing category object, so
     * articles carry no category field of their own in the JSON.
     */
    data class Article(
        val category: String,
        val title: String,
        val summary: String,
        val content: String
    ) : Serializable

    private lateinit var etSearch: EditText
    private lateinit var rvArticles: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Stays empty until loadKb runs; every search filters this full list rather than the previous
     * result.
     */
    private var allArticles: List<Article> = emptyList()
    private lateinit var adapter: ArticlesAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_tool_knowledge, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.btn_back).setOnClickListener { parentFragmentManager.popBackStack() }
        view.findViewById<TextView?>(R.id.tv_header_title)?.text = getString(R.string.know_title)
        view.findViewById<TextView?>(R.id.tv_header_subtitle)?.text = getString(R.string.know_subtitle)

        etSearch = view.findViewById(R.id.et_search)
        rvArticles = view.findViewById(R.id.rv_articles)
        tvEmpty = view.findViewById(R.id.tv_empty)

        // The adapter must be assigned before renderList runs, because renderList calls submitList
        // on it.
        adapter = ArticlesAdapter { article -> showArticleDialog(article) }
        rvArticles.layoutManager = LinearLayoutManager(requireContext())
        rvArticles.adapter = adapter

        // Loading must precede the first render; rendering with an empty keyword then shows every
        // article.
        loadKb()
        renderList("")

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every keystroke, including deletions, so clearing the box restores the
            // full list.
            override fun afterTextChanged(s: Editable?) {
                renderList(s?.toString().orEmpty())
            }
        })
    }

    /**
     * Any failure opening or reading the resource leaves the list empty, which renderList then
     * reports with the empty-knowledge-base message.
     */
    private fun loadKb() {
        allArticles = try {
            val raw = resources.openRawResource(R.raw.knowledge_kb)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            parseArticles(raw)
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun parseArticles(json: String): List<Article> {
        val list = mutableListOf<Article>()
        try {
            val root = JSONObject(json)
            // Without a categories array the result is empty rather than an error.
            val cats = root.optJSONArray("categories") ?: return emptyList()
            for (i in 0 until cats.length()) {
                val cat = cats.optJSONObject(i) ?: continue
                val catName = cat.optString("name") ?: continue
                val articles = cat.optJSONArray("articles") ?: continue
                for (j in 0 until articles.length()) {
                    // Non-object entries are skipped; missing text fields become empty strings
                    // through optString instead of failing.
                    val a = articles.optJSONObject(j) ?: continue
                    list.add(Article(
                        category = catName,
                        title = a.optString("title"),
                        summary = a.optString("summary"),
                        content = a.optString("content")
                    ))
                }
            }
        } catch (_: Exception) { /* 容错 */ }
        return list
    }

    private fun renderList(keyword: String) {
        val kw = keyword.trim()
        // Example: typing " Battery " is trimmed to "Battery" and matches a title "battery care"
        // ignoring case; article content is never searched.
        val filtered = if (kw.isBlank()) allArticles
        else allArticles.filter { a ->
            a.title.contains(kw, ignoreCase = true)
                    || a.summary.contains(kw, ignoreCase = true)
                    || a.category.contains(kw, ignoreCase = true)
        }
        // A blank keyword with no results means the knowledge base itself is empty; otherwise the
        // search simply found nothing. The adapter keeps its old items here but the list is
        // hidden.
        if (filtered.isEmpty()) {
            tvEmpty.text = getString(if (kw.isBlank()) R.string.know_empty else R.string.know_no_result)
            tvEmpty.visibility = View.VISIBLE
            rvArticles.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rvArticles.visibility = View.VISIBLE
            adapter.submitList(filtered)
        }
    }

    /**
     * Shows the full content, which the list rows omit, in a padded scrollable-free TextView; the
     * close button has no listener, so it only dismisses the dialog.
     */
    private fun showArticleDialog(article: Article) {
        val ctx = requireContext()
        val pad = resources.getDimensionPixelSize(R.dimen.card_padding)
        val tv = TextView(ctx).apply {
            setPadding(pad, pad, pad, pad)
            text = article.content
            textSize = 14f
            setTextColor(resources.getColor(R.color.on_background, null))
        }
        AlertDialog.Builder(ctx)
            .setTitle(article.title)
            .setView(tv)
            .setPositiveButton(R.string.common_close, null)
            .show()
    }

    // ========== Adapter ==========

    private class ArticlesAdapter(
        private val onClick: (Article) -> Unit
    ) : RecyclerView.Adapter<ArticlesAdapter.VH>() {

        private var items: List<Article> = emptyList()

        /**
         * Replaces the whole list and redraws every row, with no diffing between old and new
         * results.
         */
        fun submitList(list: List<Article>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_knowledge_article, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(article: Article) {
                itemView.findViewById<TextView>(R.id.tv_title).text = article.title
                itemView.findViewById<TextView>(R.id.tv_summary).text = article.summary
                itemView.findViewById<TextView>(R.id.tv_category).text = article.category
                // The listener is re-set on each bind so a recycled row opens the article it
                // currently shows, not the one it was first bound to.
                itemView.setOnClickListener { onClick(article) }
            }
        }
    }
}
