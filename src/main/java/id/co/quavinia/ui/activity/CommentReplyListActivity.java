/*
 * Abstract screen that lists comments for a news item taken from the launching intent, using an
 * adapter, header view and compose intent that subclasses supply. Actions that need an account
 * open a login dialog and store which action and comment triggered it, so that a successful login
 * result (request 99) replays that action. A result from the compose screen (request 0) puts the
 * new comment at the top and reports back to the caller, while replies open a reply screen under
 * request 1001. A dialog toggles the comment filter preference, and the change is logged when the
 * user leaves.
 */
package id.co.quavinia.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.appsee.Appsee;

import id.co.talrolor.core.edition.LocalePrefs;
import id.co.quavinia.adapter.CommentAdapter;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.Comment;
import id.co.quavinia.core.CommentStore;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingStateController;
import id.co.quavinia.ui.component.StaggeredRefreshLayout;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.LoginHelper;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import technology.mainspring.babenews.R;

/**
 * Activity for reply comment list support.
 *
 * @see id.co.quavinia.adapter.CommentAdapter
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public abstract class CommentReplyListActivity extends BaseThemeActivity implements Comment.CommentActionListener {
  // Read when the activity object is constructed; onBackPressed compares it with the current
  // preference so that tracking fires only if the filter changed on this screen.
  private final byte initialFilter = Managers.getPrefManager().getFilterComment();
  final String logTag = "CommentReplyListActivity";
  RecyclerView commentList;
  private FrameLayout header;
  JNewsContent newsContent;
  AppSettings prefs;
  List<Comment> comments;
  CommentAdapter adapter;
  // Starts at 1 in onCreate and is copied to the news item as its next page.
  int page; //current loaded page
  ArrayList<JAdsContent> ads;
  PopupWindow filterPopup;
  LinearLayout bottomPanel;
  LoadingStateController loadingHelper;
  private boolean loading;
  // Together with pendingComment, set when login dialog 3 is built from its args and cleared by
  // resumePendingAction; ids are 0 like, 1 dislike, 2 view replies, 3 delete, 4 report, 5 new
  // comment, -1 none.
  private int pendingButtonId;
  private Comment pendingComment;
  // Byte from the launching intent, default 0, stored on every comment built in handleNewComment.
  byte targetComment;
  private LinearLayout commentBox;
  private JTextView filterText;
  // Finishes the screen on any broadcast it receives; onStop unregisters it.
  private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      finish();
    }
  };
  // Makes onWindowFocusChanged refresh the filter label only on the first focus gain.
  private boolean firstFocus = true;

  @Override
  @SuppressLint({"SimpleDateFormat", "InflateParams"})
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.activity_staggered_comment_list);
    commentBox = (LinearLayout) findViewById(R.id.llComment);
    commentList = (RecyclerView) findViewById(R.id.lvComments);
    StaggeredRefreshLayout swipeContainer = (StaggeredRefreshLayout) findViewById(R.id.swipeContainer);
    header = (FrameLayout) findViewById(R.id.flHeader);
    //Get data
    newsContent = getIntent().getParcelableExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_ITEM");
    // A missing item with saved state ends the screen; with no saved state setup continues, and
    // only setNextPage is guarded against a null item.
    if (newsContent == null && state != null) {
      finish();
    } else {
      //Views
      comments = new ArrayList<>();
      ads = new ArrayList<>();
      page = 1;
      if (newsContent != null) {
        newsContent.setNextPage(page);
      }

      // The subclass factory runs before the list is configured so the adapter can be attached
      // below.
      adapter = onArticleEnd();
      commentList.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));

      PopupHelper.setOverscrollGlowColor(this, commentList);

      swipeContainer.setColorSchemeResources(R.color.JTBlue,
          R.color.JTGreen, R.color.JTRed, R.color.JTYellowLighter);
      swipeContainer.setChildView(commentList);
      swipeContainer.setEnabled(false);  // disable pull refresh comments

      commentList.setAdapter(adapter);
      // Both loadingHelper and prefs must be set before onScrollStart, which starts a load through
      // loadingHelper and reads prefs for the label and click handler.
      loadingHelper = new LoadingStateController(this,
          (LinearLayout) findViewById(R.id.llProgressBar),
          (JTextView) findViewById(R.id.txtLoad),
          (ProgressBar) findViewById(R.id.pbLoading),
          (FrameLayout) findViewById(R.id.btnLoad));
      prefs = Managers.getPrefManager();
      targetComment = getIntent().getByteExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);

      onScrollStart();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 0 is the compose screen, 1001 the reply screen and 99 login; under request 0,
    // RESULT_OK carries a new comment and codes 2 and 3 are handled separately.
    if (requestCode == 0) {
      if (resultCode == RESULT_OK) {
        if (data != null) {
          handleNewComment(data);
        }
      } else if (resultCode == 2) {
        handleLoginResult();
      } else if (resultCode == 3) {
        onAccountSync();
      }
    } else if (requestCode == 1001) {
      onReplyResult(data);
    } else if (requestCode == 99) {
      if (resultCode == 101) {
        onLoginFailed();
      } else if (resultCode == RESULT_CANCELED) {
        onLoginCancelled();
      } else if (resultCode == RESULT_OK) {
        resumePendingAction();
      }
    }
  }

  // The comment uses the stored user id, name and email, plus the current time, and is only placed
  // at index 0 when the commentId extra is present (default -1). Any exception while building it
  // is printed, and the adapter refresh and RESULT_OK with the onNewComment flag still happen, so
  // the caller learns a comment was posted.
  private void handleNewComment(Intent data) {
    try {
      String comment = data.getStringExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.comment");
      int commentId = data.getIntExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.commentId", -1);
      Comment currentComment = new Comment(commentId, prefs.getUserId(), newsContent.getNewsAttribute().getId(), prefs.getName(), prefs.getEmail(), comment, new Date().getTime(), "", targetComment);
      //Add new record
      if (commentId != -1) {
        comments.add(0, currentComment);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    adapter.updateItems(comments, ads);
    adapter.setShowLoadMore(false);
    Intent intent = new Intent();
    intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.onNewComment", true);
    setResult(RESULT_OK, intent);
  }

  private void handleLoginResult() {
  }

  private void onAccountSync() {
    syncAccountSettings();
  }

  void onReplyResult(Intent data) {
  }

  // Repeats the action that was waiting for the login to finish.
  private void resumePendingAction() {
    // With a stored comment the button id chooses the adapter action; without one only id 5
    // reopens compose under request 0. Both fields are reset afterwards so a later login cannot
    // replay the same action.
    if (pendingComment != null) {
      if (pendingButtonId == 2) {
        adapter.viewReplies(pendingComment);
      } else if (pendingButtonId == 0) {
        adapter.likeComment(pendingComment);
      } else if (pendingButtonId == 1) {
        adapter.dislikeComment(pendingComment);
      } else if (pendingButtonId == 4) {
        adapter.reportComment(pendingComment);
      } else if (pendingButtonId == 3) {
        adapter.deleteComment(pendingComment);
      }
    } else if (pendingButtonId == 5) {
      startActivityForResult(onHalfRead(), 0);
    }
    pendingButtonId = -1;
    pendingComment = null;
  }

  private void onLoginFailed() {
    openDialog(0);
  }

  private void onLoginCancelled() {
    openDialog(0);
  }

  // Builds the login dialog args: button id, optional comment and a title. Example: buttonId 2
  // gives the reply-login title, 5 the comment-login title, any other id the generic login title.
  @Override
  public void onCommentRated(Comment comment, int buttonId) {
    Bundle b = new Bundle();
    b.putInt("dialog_yesno_login_trigger_button_id", buttonId);
    if (comment != null) {
      b.putSerializable("dialog_yesno_login_trigger_comment", comment);
    }

    String loginTitle = getString(R.string.action_login);

    if (buttonId == 2) {
      loginTitle = getString(R.string.action_login_to_reply_comment);
    } else if (buttonId == 5) {
      loginTitle = getString(R.string.action_login_to_comment);
    }
    b.putString("dialog_yesno_login_title", loginTitle);
    openDialog(3, b);
    Appsee.startScreen("Login");
    AppLogger.log("appsee", "Login");
  }

  @Override
  public void onCommentDisliked(Comment comment) {
  }

  @Override
  public void onCommentLiked(Comment comment) {
    openCommentReplies(comment);
  }

  @Override
  public void onCommentReported(Comment comment) {
    // Carries the comment under key "comment", which dialog 2 reads back.
    Bundle bundle = new Bundle();
    bundle.putSerializable("comment", comment);
    openDialog(2, bundle);
  }

  // Forwards targetCommentLoc from this screen's intent, fixes targetComment at 0, and passes the
  // comment id, news id, item and an auto-keyboard flag; the result arrives as request 1001 in
  // onReplyResult.
  private void openCommentReplies(Comment comment) {
    Intent intent = new Intent(this, ReplyListActivity.class);
    intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);
    intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc",
        getIntent().getStringExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc"));
    intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", "#0075F8");
    intent.putExtra("extra_comment_id", comment.getCommentId());
    intent.putExtra("extra_news_id", newsContent.getNewsAttribute().getId());
    intent.putExtra("extra_auto_keyboard", true);
    intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_ITEM", newsContent);
    startActivityForResult(intent, 1001);
  }

  private View.OnClickListener createFilterClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openDialog(1);
      }
    };
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && firstFocus) {
      boolean filterOn = prefs.getFilterComment() == 1;
      updateFilterLabel(filterOn);
      firstFocus = false;
    }
  }

  @Override
  protected void onHomeClicked(View v) {
    // Calls onBackPressed first so the filter-change tracking runs before the base handling.
    onBackPressed();
    super.onHomeClicked(v);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Example: the filter was 0 at construction and is 1 now, so "On" and "ON" are logged; if it
    // was toggled twice the values match and nothing is logged.
    if (initialFilter != prefs.getFilterComment()) {
      Pair<String, String> prefPair = new Pair<>("", prefs.getFilterComment() == 1 ? "On" : "Off");
      TrackerHub.logFlurryEventPairs("Comment Filter", prefPair);
      TrackerHub.logGaEventWithLabel(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Filter Comment", prefs.getFilterComment() == 1 ? "ON" : "OFF");
    }
  }

  private void updateFilterLabel(final boolean on) {
    // Posting with zero delay defers the update to a later pass of the current thread's message
    // queue. A value of 1 gives the blue "on" style, any other value the grey "off" style.
    new Handler().postDelayed(new Runnable() {
      @SuppressLint("RtlHardcoded")
      @Override
      public void run() {
        if (on) {
          filterText.setBackgroundColor(ContextCompat.getColor(CommentReplyListActivity.this, R.color.JTBlueBold));
          filterText.setText(R.string.action_filter_on);
        } else {
          filterText.setBackgroundColor(ContextCompat.getColor(CommentReplyListActivity.this, R.color.JTSoftDarkGrey));
          filterText.setText(R.string.action_filter_off);
        }
      }
    }, 0);
  }

  // Supplies the header view; each onScrollStart call clears the header and adds a fresh one.
  protected abstract View onScrollThresholdPassed();

  @SuppressLint("SetTextI18n")
  void onScrollStart() {
    header.removeAllViews();
    header.addView(onScrollThresholdPassed());

    loadComments(true);

    filterText = (JTextView) findViewById(R.id.txtFilter);
    filterText.setOnClickListener(createFilterClickListener());

    commentBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
          @Override
          public void run() {
            // After the bounce animation, users with a token go straight to compose; others get
            // the login dialog with button id 5, so a successful login reopens compose.
            if (prefs.hasToken()) {
              startActivityForResult(onHalfRead(), 0);
            } else {
              onCommentRated(null, 5);
            }
          }
        }));
      }
    });

    updateFilterLabel(prefs.getFilterComment() == 1);

    ImageView roundUserAvatar = (ImageView) findViewById(R.id.imgUserAvatar);
    ImageLoader.loadImage(this, Managers.getPrefManager().getAvatar(), roundUserAvatar, ImageLoader.ImageType.KAvatarPicture);
  }

  // Supplies the compose intent started with request 0; handleNewComment reads its comment and
  // commentId result extras.
  protected abstract Intent onHalfRead();

  @Override
  protected Dialog createDialog(int id, final Bundle args) {
    Dialog dialog = null;
    if (id == 0) {
      dialog = PopupHelper.showConfirmDialog(CommentReplyListActivity.this, getResources().getString(R.string.babe_dialog_login_fail),
          getResources().getString(R.string.babe_dialog_login_fail_message),
          getString(R.string.action_retry),
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ((Dialog) v.getTag()).dismiss();
              openDialog(3);
              Appsee.startScreen("Login");
              AppLogger.log("appsee", "Login");
            }
          },
          getString(R.string.action_cancel),
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ((Dialog) v.getTag()).dismiss();
            }
          });
    } else if (id == 1) {
      boolean filterOn = prefs.getFilterComment() == 1;
      String body = getString(filterOn ? R.string.setting_filtercomment_0_dialog : R.string.setting_filtercomment_1_dialog);
      dialog = PopupHelper.showConfirmDialog(CommentReplyListActivity.this, getString(R.string.setting_filtercomment_title), body, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Value 1 becomes 0 and any other value becomes 1; the adapter then gets the current
              // lists again and the label is refreshed.
              prefs.setFilterComment(prefs.getFilterComment() == 1 ? (byte) 0 : 1);
              Pair<String, String> prefPair = new Pair<>("", prefs.getFilterComment() == 1 ? "On" : "Off");
              TrackerHub.logFlurryEventPairs("Comment Filter", prefPair);
              TrackerHub.logGaEventWithLabel(CommentReplyListActivity.this, TrackerHub.GaAction.KGaCommentAct, "Filter Comment", prefs.getFilterComment() == 1 ? "On" : "Off");
              adapter.updateItems(comments, ads);
              adapter.setShowLoadMore(false);
              updateFilterLabel(prefs.getFilterComment() == 1);
              ((Dialog) v.getTag()).dismiss();
            }
          },
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ((Dialog) v.getTag()).dismiss();
            }
          });
    } else if (id == 2) {
      // The comment comes from the bundle; success shows an in-progress toast and redraws the
      // list, and failure does nothing.
      dialog = PopupHelper.showDeleteCommentDialog(this, (Comment) args.getSerializable("comment"), new Comment.CommentLoadListener() {
        @Override
        public void onCommentFailed(Comment comment) {
        }

        @Override
        public void onCommentLoaded(Comment comment) {
          PopupHelper.showInfoToast(CommentReplyListActivity.this, getString(R.string.txt_comment_delete_in_progress));
          adapter.notifyDataSetChanged();
        }
      });
    } else if (id == 3) {
      // Without args the pending fields keep their earlier values, so a retry from dialog 0 still
      // replays the action stored by the first login dialog.
      String loginTitle = getResources().getString(R.string.action_login);
      if (args != null) {
        if (args != null) {
          if (args.containsKey("dialog_yesno_login_trigger_comment")) {
            pendingComment = (Comment) args.getSerializable("dialog_yesno_login_trigger_comment");
          } else {
            pendingComment = null;
          }
          if (args.containsKey("dialog_yesno_login_trigger_button_id")) {
            pendingButtonId = args.getInt("dialog_yesno_login_trigger_button_id");
          } else {
            pendingButtonId = -1;
          }
          if (args.containsKey("dialog_yesno_login_title")) {
            loginTitle = args.getString("dialog_yesno_login_title");
          }
        }
      }
      dialog = PopupHelper.showLoginDialog(this, loginTitle,
          getResources().getString(R.string.babe_dialog_login_to_save_categories),
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ((Dialog) v.getTag()).dismiss();
              // The two login buttons call startLogin with 1 and 2 respectively, both tagged
              // "Comment".
              startLogin(1, true, "Comment");
            }
          },
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ((Dialog) v.getTag()).dismiss();
              startLogin(2, true, "Comment");
            }
          },
          null,
          "",
          new View.OnClickListener() {//cancel
            @Override
            public void onClick(View v) {
              ((Dialog) v.getTag()).dismiss();
            }
          },
          getResources().getString(R.string.action_cancel).toUpperCase());
    }
    return dialog;
  }

  private void syncAccountSettings() {
    // Local login data for the current locale and the sessions are cleared first, so the label is
    // refreshed at once and again when the logout callback reports completion.
    prefs.removeLoginData(LocalePrefs.getLocaleId(this));
    prefs.clearLoginSessions();
    updateFilterLabel(prefs.getFilterComment() == 1);
    LoginHelper logoutHelper = new LoginHelper(this, new LoginHelper.LogoutListener() {
      @Override
      public void onLoading() {
      }

      @Override
      public void onFail(String error) {
      }

      @Override
      public void onLogout() {
        updateFilterLabel(prefs.getFilterComment() == 1);
      }
    });
    logoutHelper.logoutFacebook2((byte) 2);
  }

  @Override
  protected void onStop() {
    // unregisterReceiver throws when the receiver is not registered; the exception is printed so
    // super.onStop still runs.
    try {
      unregisterReceiver(closeReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onStop();
  }

  void getLastActionIndex() {
    // Only an empty list gets the retry control, whose action restarts a first-page load.
    if (comments.size() <= 0) {
      Runnable action = new Runnable() {
        @Override
        public void run() {
          loadComments(true);
        }
      };
      //Offer a retry button when no comments are loaded.
      loadingHelper.showRetry(action, getString(R.string.txt_load_click_to_refresh), getString(R.string.txt_load_comments));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pending statuses are uploaded before comments are flushed each time the screen pauses.
    CommentStore.getInstance(this).uploadStatuses();
    CommentStore.getInstance(this).flushComments();
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppLogger.log("appsee", "screen: Reply Comment List");
    Appsee.startScreen("Reply Comment List");
    updateFilterLabel(prefs.getFilterComment() == 1);
  }

  void loadComments(boolean first) {
    // The flag blocks overlapping loads and is cleared only in onLoadFinished, so each load must
    // end with that call or every later load is ignored.
    if (loading) return;
    loading = true;
    // A first load shows the full loading view; later loads show the adapter's load-more row.
    if (first) {
      loadingHelper.showLoading(getString(R.string.txt_load_comments));
    } else {
      adapter.setShowLoadMore(true);
    }
  }

  void onLoadFinished(boolean succeed, Object... args) {
    // Both arguments are ignored here; the flag is cleared and the load-more row hidden whether or
    // not the load succeeded.
    loading = false;
    adapter.setShowLoadMore(false);
  }

  // Adapter factory, called once in onCreate before the list is configured.
  protected abstract CommentAdapter onArticleEnd();
}
