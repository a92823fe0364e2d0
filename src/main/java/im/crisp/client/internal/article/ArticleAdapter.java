/*
 * Shows a list of help-desk articles, one row per article, each inflated from the article row
 * layout and filled by an ArticleViewHolder. The click listener given to the constructor is handed
 * to every holder created, and setArticles swaps in a whole new list and redraws every row.
 */
package im.crisp.client.internal.article;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model2.ArticleModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw adapter type, so onBindViewHolder casts each holder; onCreateViewHolder only ever returns
 * ArticleViewHolder.
 */
public class ArticleAdapter extends RecyclerView.Adapter {
    private final ArticleViewHolder.OnArticleClickListener listener;
    private List<ArticleModel.ArticleItem> articles = new ArrayList<>();

    public ArticleAdapter(ArticleViewHolder.OnArticleClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_helpdesk_article, parent, false);

        return new ArticleViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ArticleModel.ArticleItem article = articles.get(position);

        ((ArticleViewHolder) holder).bind(article);
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    /**
     * Keeps the caller's list object itself, not a copy, and the full notify makes every visible
     * row rebind.
     */
    public final void setArticles(List<ArticleModel.ArticleItem> articles) {
        this.articles = articles;

        notifyDataSetChanged();
    }
}
