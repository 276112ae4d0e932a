/*
 * Builds the login screen: username and password fields, login and forgot-password buttons, and a
 * register prompt, all inside one content table on the stage. The login button checks that both
 * fields are filled. It sends the credentials with the app version and platform to the login API.
 * On success it stores the session and server settings, runs the tutorial and tip checks, and
 * opens the home screen. Failures open a LoginError panel. The Screen overrides reposition, resize
 * and relabel the content and rebuild the FAQ panel.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.panel.Faq;
import com.talvemex.gamefunnel.panel.LoginError;
import com.talvemex.gamefunnel.panel.SettingsMin;
import com.talvemex.gamefunnel.widget.InputField;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Login extends Screen
{
  /**
   * Root table added to the stage; the position overrides, resize and dispose all act on it, so
   * the screen moves as one unit.
   */
  private Table content;

  private TextButton forgot, login, register;
  private InputField username, password;
  private Label registerLabel;



  @Override
  public void init( Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue initData )
  {
    super.init( main, ui, stage, data, tweens, initData );

    id = UI.SCREEN.LOGIN;

    title = "gf_logo";

    leftTitle = "settings";
    rightTitle = "gf_logo";

    leftPanel = new SettingsMin( ui, data, tweens );
    rightPanel = new Faq( ui, data );




    content = new Table();
    stage.addActor( content );

    Table table = new Table();

    BitmapFont font = data.assets.get( "regular15.ttf", BitmapFont.class );
    TextField.TextFieldStyle tf_style = new TextField.TextFieldStyle();

    RoundedRectangle back;
    // One rounded background, black at 30% opacity with half-margin padding, is shared by the text
    // field style and both input fields.
    tf_style.background = back = new RoundedRectangle( data.atlas );
    back.setColor( 0, 0, 0, 0.3f );
    back.setPadding( UI.MARGIN * 0.5f );

    tf_style.font = font;
    tf_style.fontColor = Color.WHITE;
    tf_style.messageFontColor = Color.WHITE;

    // The selection highlight is the solid atlas sprite tinted to 25% white; the cursor uses the
    // same sprite untinted.
    Sprite tmp = data.atlas.createSprite( "solid" );
    tmp.setColor( new Color( 1, 1, 1, 0.25f ) );
    tf_style.selection = new SpriteDrawable( tmp );

    tf_style.cursor = new SpriteDrawable( data.atlas.createSprite( "solid" ) );





    // --- Username & password -------------------------------------------------------------------

    username = new InputField( data, ui, back, data.getString( "username" ), Color.WHITE, false, true, 12 );
    // The filter drops spaces as they are typed, so the username can never contain one; the
    // password field gets the same filter.
    username.textfield.setTextFieldFilter( new TextField.TextFieldFilter() {
      @Override public boolean acceptChar( TextField textField, char c ) { return !( c == ' ' ); }
    } );
    // The half-app-width minimum on this first cell sets the column width that the password and
    // button cells then fill.
    table.add( username ).fill().minWidth( UI.getAppWidth() * 0.5f ).space( UI.MARGIN );

    password = new InputField( data, ui, back, data.getString( "password" ), Color.WHITE, true, true, 32 );
    password.textfield.setTextFieldFilter( new TextField.TextFieldFilter() {
      @Override public boolean acceptChar( TextField textField, char c ) { return !( c == ' ' ); }
    } );
    table.row();
    table.add( password ).fill().space( UI.MARGIN );




    // --- Login & forgot -------------------------------------------------------------------

    login = ui.createTextButton( data.getString( "login.submit" ), UI.STYLE.BLACK, new ClickListener() {
      @Override public void clicked( InputEvent event, float x, float y )
      {
        // Captured at click time, so the username stored on success matches the one that was sent
        // even if the field changes before the reply.
        final String uname = username.getText();

        if ( uname.isEmpty() )                  ui.showError( data.getString( "error.username_empty" ) );
        else if ( password.getText().isEmpty() ) ui.showError( data.getString( "error.password_empty" ) );
        else
        {
          JsonValue user = new JsonValue( JsonValue.ValueType.object );
          user.addChild( "username", new JsonValue( username.getText() ) );
          user.addChild( "password", new JsonValue( password.getText() ) );
          // The version is made a string by concatenation with an empty string.
          user.addChild( "version", new JsonValue( "" + Main.VERSION ) );
          user.addChild( "platform", new JsonValue( Main.PLATFORM ) );

          data.api( "login", user, true, new Data.ApiResponseListener() {
            @Override public void onResponse( int type, JsonValue value )
            {
              // Type 1 is the success case; every other type is handled as a login error.
              if ( type == 1 )
              {
                data.logged = true;

                data.username = uname;
                data.token = value.getString( "token" );

                // Update settings from the response and apply them
                data.updateSettings( value.get( "settings" ) );
                // Server settings are merged into local data, then saved and applied before the
                // home screen opens.
                data.saveSettings();
                data.applySettings();

                data.updateFCMToken();

                // Check for tutorial, release notes and tips
                data.checkTutorial();
                data.checkReleaseNotes();
                data.checkShowTurnTip();
                data.checkShowFunnelTip();

                // If the server settings carry no language or an empty one, the client first
                // stores its current language. It goes home only after that reply, whatever the
                // reply type.
                if ( value.get( "settings" ).getString( "language" ) == null || value.get( "settings" ).getString( "language" ).isEmpty() )
                {
                  data.updateSetting( "language", data.lan.toString(), true, new Data.ApiResponseListener() {
                    @Override public void onResponse( int type, JsonValue value )
                    {
                      // setLanguage runs in the screen-change callback, so the current language is
                      // re-applied after home is shown.
                      ui.setScreen( UI.SCREEN.HOME, null, false, new Util.Callback() { @Override public void callback() {
                        data.setLanguage( data.getLanguage() );
                      }});
                    }
                  });
                }
                else ui.setScreen( UI.SCREEN.HOME, null, false, new Util.Callback() { @Override public void callback() {
                  data.setLanguage( data.getLanguage() );
                }});
              }
              else
              {
                // The subtype stays -1 when the response has no data object or that object has no
                // type.
                int subtype = -1;
                if ( value.has( "data" ) )
                {
                  value = value.get( "data" );
                  if ( value.has( "type" ) ) subtype = value.getInt( "type" );
                }
                // Unlike the success path, the username passed here is read from the field when
                // the reply arrives.
                ui.showPanel( data.getString( "error.title" ), new LoginError( ui, data, subtype, username.getText() ) );
              }
            }
          });
        }
      }
    });
    table.row();
    table.add( login ).fill().space( UI.MARGIN ).spaceTop( UI.MARGIN );





    // --- Forgot password -------------------------------------------------------------------

    forgot = ui.createTextButton( data.getString( "login.forgot" ), UI.STYLE.TRANSPARENT, new ClickListener()
    {
      @Override public void clicked( InputEvent event, float x, float y ) { ui.setScreen( UI.SCREEN.FORGOT, null ); }
    } );
    table.row();
    table.add( forgot ).fill().space( UI.MARGIN ).spaceTop( UI.MARGIN );




    // --- Add table -------------------------------------------------------------------

    content.add( table ).grow().padTop( UI.MARGIN * 2 + UI.BUTTON_MARGIN * 2 + ui.textHeight( "X", UI.STYLE.WHITE ) );





    // --- Register -------------------------------------------------------------------

    registerLabel = ui.createLabel( data.getString( "login.register" ), UI.STYLE.BLACK_20 );
    content.row();
    content.add( registerLabel ).expandX().padBottom( UI.MARGIN * 0.5f );

    register = ui.createTextButton( data.getString( "login.register_btn" ), UI.STYLE.WHITE, new ClickListener()
    {
      @Override public void clicked( InputEvent event, float x, float y ) { ui.setScreen( UI.SCREEN.REGISTER, null ); }
    } );
    content.row();
    // The register button gets the same half-app-width minimum as the input column and a double
    // margin below it, which keeps it off the bottom edge.
    content.add( register ).expandX().padBottom( UI.MARGIN * 2 ).minWidth( UI.getAppWidth() * 0.5f ).space( UI.MARGIN );
  }



  // --- API --------------------------------------------------------------------------

  @Override
  public void setPosition( float x, float y ) { content.setPosition( x, y ); }

  @Override
  public void setX( float x ) { content.setX( x ); }

  @Override
  public float getX() { return content.getX(); }

  @Override
  public void resize( float w, float h, boolean set )
  {
    // Only the content table is resized; the nested form table takes its size from the layout.
    content.setSize( w, h );
  }



  @Override
  public void setLanguage( Data.LANGUAGE l, Data data )
  {
    username.setMessageText( data.getString( "username" ) );
    password.setMessageText( data.getString( "password" ) );

    login.setText( data.getString( "login.submit" ) );
    forgot.setText( data.getString( "login.forgot" ) );

    register.setText( data.getString( "login.register_btn" ) );
    registerLabel.setText( data.getString( "login.register" ) );

    // The FAQ panel is rebuilt rather than updated, so it picks up strings in the new language.
    rightPanel = new Faq( ui, data );
  }



  @Override
  public void dispose()
  {
    // Removing the root table from the stage detaches every widget built in init along with it.
    content.remove();
  }
}
