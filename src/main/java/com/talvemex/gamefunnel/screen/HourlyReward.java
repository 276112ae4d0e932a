/*
 * Plays a rewarded ad, then sends the player on based on whether the ad counted as rewarded.
 * onShow raises the loader and clears the header icons. onShown requests the ad and arms a delayed
 * tween that gives up on it. Every ad callback except the reward event, and the timeout, ends in
 * onNext. onNext disarms the timeout and, on the posted runnable, either asks the server to skip
 * to the next hourly game or returns to the hourly move screen with an error.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

public class HourlyReward extends Screen
{
  private JsonValue initData;
  /**
   * Delayed tween that abandons the ad; stopCancelRewarded kills and nulls it so it cannot fire
   * after the ad shows or the screen goes away.
   */
  private Tween rewardCancel;
  /**
   * Set by a reward event, an ad failure or the timeout; a plain close leaves it false, which
   * sends onNext down the error path.
   */
  private boolean rewarded = false;

  @Override
  public void init( Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue initData )
  {
    super.init( main, ui, stage, data, tweens, initData );

    id = UI.SCREEN.HOURLYREWARD;
    prevId = UI.SCREEN.HOME;
    title = "ad";

    this.initData = initData;
  }



  // --- Other -------------------------------------------------------------------

  private void onNext()
  {
    // The timeout is disarmed first so it cannot run onNext a second time after an ad callback
    // already did.
    stopCancelRewarded();

    Gdx.app.postRunnable( new Runnable() {  @Override public void run() {

      if ( rewarded )
      {
        data.api( "hourly/skip", null, true, new Data.ApiResponseListener() {
          @Override public void onResponse( int type, JsonValue value )
          {
            if ( type == 1 )
            {
              com.talvemex.gamefunnel.Game game = main.getGame();

              // A response without next clears the game id instead of keeping the previous one.
              if ( value.has( "next" ) ) game.id = value.getString( "next" );
              else                       game.id = null;

              ui.setScreen( UI.SCREEN.INITHOURLYGAME, null );
            }
            else
            {
              // Any response type other than 1 returns home and shows the error once the screen
              // change completes.
              ui.setScreen( UI.SCREEN.HOME, new Util.Callback() {
                @Override public void callback()
                {
                  ui.showError( data.getString( "error.data_fail" ) );
                }
              });
            }
          }
        });

      }
      else
      {
        // Reached when the ad closes without a reward event.
        ui.setScreen( UI.SCREEN.HOURLYMOVE, new Util.Callback() {
          @Override public void callback()
          {
            ui.showError( data.getString( "hourlymove.error_award" ) );
          }
        });
      }

    }});
  }



  private void stopCancelRewarded()
  {
    if ( rewardCancel != null )
    {
      rewardCancel.kill();
      rewardCancel = null;
    }
  }



  // --- Screen methods ----------------------------------------------------------



  @Override
  public void onShown()
  {
    Gdx.app.postRunnable( new Runnable() {  @Override public void run() {

      main.getFirebase().showRewarded( new Util.RewardedAdCallback() {
        // Once the ad is visible the timeout no longer applies, so it is killed here.
        @Override public void onAdShown()  { stopCancelRewarded(); }
        @Override public void onAdClosed()
        {
          ui.showLoader( false );
          onNext();
        }

        // A failed ad is treated like a granted reward, so the skip request still runs.
        @Override public void onAdFailed()
        {
          rewarded = true;
          ui.showLoader( false );
          onNext();
        }

        @Override public void onAdReward() { rewarded = true; }
      });
    }});

    // Give up on the ad after a timeout and move on as if rewarded
    if( rewardCancel != null ) rewardCancel.kill();
    rewardCancel = Tween.call( new TweenCallback() { @Override public void onEvent( int i, BaseTween<?> baseTween )
    {
      Gdx.app.postRunnable( new Runnable() {  @Override public void run() {

        // The timeout also counts as rewarded, and it cancels the pending ad before moving on.
        rewarded = true;
        rewardCancel = null;
        main.getFirebase().cancelRewarded();
        ui.showLoader( false );
        onNext();

      }});
    }}).delay( 30 ).start( tweens );
  }



  @Override
  public void onShow()
  {
    Header header = ui.getHeader();

    header.setLeftIcon( Header.ICON.NONE, false );
    header.setRightIcon( Header.ICON.NONE, false );

    // The loader stays up until an ad callback or the timeout hides it.
    ui.showLoader( true );
  }



  @Override
  public void onHide()
  {
    stopCancelRewarded();
  }



  @Override
  public void dispose()
  {
    stopCancelRewarded();
  }
}
