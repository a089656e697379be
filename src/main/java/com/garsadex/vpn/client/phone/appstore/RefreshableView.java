/*
 * Vertical layout that places an inflated pull-to-refresh header above its other children, hidden
 * by a negative top margin equal to the header's height. onTouch checks the ListView given to
 * setListView and drags the header down while that list is at its top. On release it hands the
 * header to PullRefreshTask or PullBackTask, which animate headerParams and refreshState from
 * background threads. PullRefreshTask calls the RefreshCallback once the header is fully shown;
 * the owner then calls startRefresh to record the time and retract the header. setListView and a
 * first layout must come before any touch.
 */
package com.garsadex.vpn.client.phone.appstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;

public class RefreshableView extends LinearLayout implements View.OnTouchListener{
	
    RefreshCallback refreshCallback;
    // 0: pulling, 1: release to refresh, 2: refreshing, 3: idle
    int refreshState = 3;
    /**
     * Negative header height, set on first layout; a topMargin at or below it means the header is
     * fully hidden.
     */
    int hiddenTopMargin;

    View headerView;

    private boolean layoutDone;
    private ImageView arrowView;
    private ProgressBar progressBar;
    private TextView descriptionView;
    private int touchSlop;
    private float touchStartY;
    private ListView listView;

    /**
     * Shared with PullBackTask and PullRefreshTask, which change topMargin and reapply it to
     * headerView.
     */
    ViewGroup.MarginLayoutParams headerParams;

    private int refreshKey = -1;

    private boolean pulling;

    /**
     * State the header label last showed, so updateHeaderLabel redraws only when refreshState has
     * moved on.
     */
    private int lastState = this.refreshState;
	private SharedPreferences prefs;
    
	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        this.headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null, true);
        this.progressBar = ((ProgressBar)this.headerView.findViewById(R.id.progress_bar));
        this.arrowView = ((ImageView)this.headerView.findViewById(R.id.arrow));
        this.descriptionView = ((TextView)this.headerView.findViewById(R.id.description));
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(LinearLayout.VERTICAL);
        addView(this.headerView, 0);
	}
	
  /**
   * Paces each animation step on the tasks' background threads; an interrupt only cuts the wait
   * short.
   */
  void pause(int ms)
  {
    try
    {
      Thread.sleep(ms);
      return;
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  private void updateTouchState(MotionEvent event)
  {
    View firstChild = this.listView.getChildAt(0);
    if (firstChild != null)
    {
      // Pulling is allowed only when the first row is visible and its top touches the list's top;
      // otherwise the header is forced back to hidden.
      if ((this.listView.getFirstVisiblePosition() != 0) || (firstChild.getTop() != 0))
      {
        if (this.headerParams.topMargin != this.hiddenTopMargin)
        {
          this.headerParams.topMargin = this.hiddenTopMargin;
          this.headerView.setLayoutParams(this.headerParams);
        }
        this.pulling = false;
        return;
      }
      // The start point is taken when pulling first becomes possible, so drag distance counts from
      // where the list reached its top, not from the initial press.
      if (!this.pulling)
        this.touchStartY = event.getRawY();
    }
    this.pulling = true;
  }

  final void updateHeaderLabel()
  {
    if (this.lastState != this.refreshState)
      if (this.refreshState == 0)
      {
        this.descriptionView.setText(getResources().getString(R.string.pull_to_refresh));
        this.arrowView.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        rotateArrow();
      }
      else if (this.refreshState == 1)
      {
        this.descriptionView.setText(getResources().getString(R.string.release_to_refresh));
        this.arrowView.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        rotateArrow();
      }
      else if (this.refreshState == 2)
      {
        this.descriptionView.setText(getResources().getString(R.string.refreshing));
        this.progressBar.setVisibility(View.VISIBLE);
        this.arrowView.clearAnimation();
        this.arrowView.setVisibility(View.GONE);
      }
  }

  private void rotateArrow() {
    float pivotX = this.arrowView.getWidth() / 2.0F;
    float pivotY = this.arrowView.getHeight() / 2.0F;
    float fromDegrees = 0.0F;
    float toDegrees = 0.0F;
    // Pulling turns the arrow from 180 back to 360 degrees and release-to-refresh flips it from 0
    // to 180; fillAfter keeps the final angle.
    if (this.refreshState == 0)
    {
      fromDegrees = 180.0F;
      toDegrees = 360.0F;
    }
    else if (this.refreshState == 1)
    {
      fromDegrees = 0.0F;
      toDegrees = 180.0F;
    }
    RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
    animation.setDuration(100L);
    animation.setFillAfter(true);
    this.arrowView.startAnimation(animation);
  }

  public void startRefresh()
  {
    // Ends a refresh: goes idle, stores the current time under the key set in setRefreshCallback,
    // and slides the header back up.
    this.refreshState = 3;
    prefs.edit().putLong("updated_at"+refreshKey, System.currentTimeMillis()).commit();
    new PullBackTask(this).execute(new Void[0]);
  }

  public void setListView(ListView listView)
  {
    this.listView = listView;
  }

  public void setRefreshCallback(RefreshCallback callback, int key)
  {
    this.refreshCallback = callback;
    this.refreshKey = key;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    // Header height is known only after layout, so the hidden margin is computed once, on the
    // first changed layout.
    if ((changed) && (!this.layoutDone))
    {
      this.hiddenTopMargin = (-this.headerView.getHeight());
      this.headerParams = ((ViewGroup.MarginLayoutParams)this.headerView.getLayoutParams());
      this.headerParams.topMargin = this.hiddenTopMargin;
      this.layoutDone = true;
      // Lays the header out at its hidden position right away, so the first frame does not show
      // it.
      this.headerView.layout(left, top + this.hiddenTopMargin, right, bottom);
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    updateTouchState(event);
    if (this.pulling)
    {
      switch (event.getAction())
      {
      case MotionEvent.ACTION_DOWN:
        this.touchStartY = event.getRawY();
        break;
      case MotionEvent.ACTION_MOVE:
      {
        int distance = (int)(event.getRawY() - this.touchStartY);
        // An upward move with the header already hidden is left to the list so it can scroll
        // normally.
        if ((distance <= 0) && (this.headerParams.topMargin <= this.hiddenTopMargin))
          return false;
        if (distance < this.touchSlop)
          return false;
        if (this.refreshState != 2)
        {
          // The state comes from the margin before this move: once the header has been pulled
          // further than its own height, releasing will refresh.
          if (this.headerParams.topMargin > 0)
            this.refreshState = 1;
          else
            this.refreshState = 0;
          // The header follows half the finger distance: with hiddenTopMargin -100 and a 260 pixel
          // drag the margin becomes 30, so the next move selects state 1.
          this.headerParams.topMargin = (distance / 2 + this.hiddenTopMargin);
          this.headerView.setLayoutParams(this.headerParams);
        }
        break;
      }
      // Any other action, such as lifting the finger, ends the drag: release-to-refresh animates
      // to the refreshing position and pulling animates back to hidden.
      default:
        if (this.refreshState == 1)
          new PullRefreshTask(this).execute(new Void[0]);
        else if (this.refreshState == 0)
          new PullBackTask(this).execute(new Void[0]);
        break;
      }
      // While a drag is in progress the event is consumed, and the list is kept from showing a
      // pressed or focused row.
      if ((this.refreshState == 0) || (this.refreshState == 1))
      {
        updateHeaderLabel();
        this.listView.setPressed(false);
        this.listView.setFocusable(false);
        this.listView.setFocusableInTouchMode(false);
        this.lastState = this.refreshState;
        return true;
      }
    }
    return false;
  }
}
