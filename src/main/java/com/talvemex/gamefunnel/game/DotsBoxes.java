/*
 * Renders and plays a 5-by-5 dots-and-boxes board. init builds Box objects and a shared 60-slot
 * line array from the server's fields and boxes arrays. It also queues the opponent's moves into a
 * timeline that onShown plays while screen input is disabled. A click on the container is snapped
 * to the nearest cell edge and sent as a line index through game.sendData; on success the line and
 * any boxes it closed are animated in. resize sets the cell size, and setX or setPosition refresh
 * gridPos, the stage origin used by all drawing.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

// lines: each row has 5 horizontal lines followed by 6 vertical lines (11 per row), plus 5 bottom edge lines
public class DotsBoxes extends GameLogic {
  /**
   * One grid cell, where x is the column and y the row counted from the top. Each side sprite
   * stays null until shown, so draw skips sides never set.
   */
  public class Box {
    private int x;
    private int y;
    private Sprite top;
    private Sprite right;
    private Sprite bottom;
    private Sprite left;
    private Sprite background;

    public Box(int x, int y) {
      this.x = x;
      this.y = y;
    }

    /**
     * Each show method creates a fresh black sprite and keeps it. A shared edge may be held by the
     * neighbouring box instead, since init keeps only the first sprite made for a line index.
     */
    public Sprite showTop() {
      top = data.atlas.createSprite("solid");
      top.setColor(Color.BLACK);
      return top;
    }

    public Sprite showRight() {
      right = data.atlas.createSprite("solid");
      right.setColor(Color.BLACK);
      return right;
    }

    public Sprite showBottom() {
      bottom = data.atlas.createSprite("solid");
      bottom.setColor(Color.BLACK);
      return bottom;
    }

    public Sprite showLeft() {
      left = data.atlas.createSprite("solid");
      left.setColor(Color.BLACK);
      return left;
    }

    /**
     * The 0.75 alpha matches the value the reveal tweens target, so animated and static boxes end
     * up looking alike.
     */
    public void fill(Color color) {
      background = data.atlas.createSprite("solid");
      background.setColor(color);
      background.setAlpha(0.75f);
    }

    public void draw(SpriteBatch batch) {
      // Rows are flipped with 4 - y so row 0 sits at the top of the stage. For example, fieldSize
      // 100, lineWidth 3 and x 1 give x0 = gridPos.x + 106.
      float x0 = gridPos.x + x * (fieldSize + lineWidth) + lineWidth;
      float y0 = gridPos.y + (4 - y) * (fieldSize + lineWidth) + lineWidth;

      if (background != null) {
        background.setSize(fieldSize, fieldSize);
        background.setPosition(x0, y0);
        background.draw(batch);
      }

      // Edges are twice lineWidth thick and centred on the gap between cells, and they run
      // lineWidth past each end so corners meet. The right side of column x lands exactly where
      // the left side of column x+1 would.
      if (top != null) {
        top.setSize(fieldSize + lineWidth * 2, lineWidth * 2);
        top.setPosition(x0 - lineWidth, y0 + fieldSize - lineWidth * 0.5f);
        top.draw(batch);
      }

      if (right != null) {
        right.setSize(lineWidth * 2, fieldSize + lineWidth * 2);
        right.setPosition(x0 + fieldSize - lineWidth * 0.5f, y0 - lineWidth);
        right.draw(batch);
      }

      if (bottom != null) {
        bottom.setSize(fieldSize + lineWidth * 2, lineWidth * 2);
        bottom.setPosition(x0 - lineWidth, y0 - lineWidth - lineWidth * 0.5f);
        bottom.draw(batch);
      }

      if (left != null) {
        left.setSize(lineWidth * 2, fieldSize + lineWidth * 2);
        left.setPosition(x0 - lineWidth - lineWidth * 0.5f, y0 - lineWidth);
        left.draw(batch);
      }
    }

    /**
     * Both accessors need fill to have run first, since background is null until then.
     */
    public float getBackgroundAlpha() {
      return background.getColor().a;
    }

    public void setBackgroundAlpha(float alpha) {
      background.setAlpha(alpha);
    }
  }

  private Table table;
  private Container container;

  private float fieldSize;
  private float width = 0;
  private float height = 0;
  private Vector2 gridPos = new Vector2(0, 0);
  private Vector2 gridSize = new Vector2(0, 0);

  private Box[] boxes;
  private Sprite[] lines;

  /**
   * Edge thickness scaled by screen density; it feeds every position and size on the board.
   */
  private float lineWidth = UI.DENSITY * 3;
  /**
   * Sequence of the opponent's moves, built in init and left null when gameData has no opp entry.
   */
  private Timeline opp;

  public DotsBoxes() {
    super();

    icon1 = "square";
    icon2 = "square";
  }

  @Override
  public void init(final Game game, Data data, final UI ui, final TweenManager tweens) {
    super.init(game, data, ui, tweens);

    table = new Table();
    stage.addActor(table);

    // 25 boxes and 60 lines: 11 lines per row for five rows, plus the 5 bottom edges.
    boxes = new Box[25];
    lines = new Sprite[60];
    int index;
    int size = 5;
    int[] fields = gameData.get("fields").asIntArray();
    int[] boxList = gameData.get("boxes").asIntArray();

    for (int y = 0; y < size; y++) {
      // Row y starts at y * 11 in lines. From there, top is +x, left is +5+x, right is +6+x and
      // bottom is +11+x, which is the next row's top.
      int offsetLine = y * (size + size) + y;
      for (int x = 0; x < size; x++) {
        int offsetBox = y * size + x;
        Box box = new Box(x, y);

        index = offsetLine + x;
        // The null check keeps one sprite per shared edge. Box (0,0) claims index 6 as its right
        // side, so box (1,0) never creates its left one.
        if (fields[index] != 0 && lines[index] == null) {
          lines[index] = box.showTop();
        }

        index = offsetLine + (size + x) + 1;
        if (fields[index] != 0 && lines[index] == null) {
          lines[index] = box.showRight();
        }

        index = offsetLine + (size + size) + x + 1;
        if (fields[index] != 0 && lines[index] == null) {
          lines[index] = box.showBottom();
        }

        index = offsetLine + (size + x);
        if (fields[index] != 0 && lines[index] == null) {
          lines[index] = box.showLeft();
        }

        int who = boxList[offsetBox];
        if (who != 0) {
          // A value of 1 picks color1, and any other non-zero value picks color2.
          box.fill(who == 1 ? color1 : color2);
        }

        boxes[offsetBox] = box;
      }
    }

    // Each opp entry replays one move in the same sequence: its line grows from scale 0 toward 1,
    // then each box it closed goes from alpha 0 to 0.75. The line and boxes must already exist
    // from fields and boxes, because their sprites are used directly.
    if (gameData.has("opp")) {
      JsonValue list = gameData.get("opp");
      for (int i = 0; i < list.size; i++) {
        JsonValue obj = list.get(i);

        int pos = obj.getInt("pos");
        Sprite sprite = lines[pos];
        if (opp == null) {
          opp = Timeline.createSequence();
        }
        sprite.setScale(0);
        opp.push(Tween.to(sprite, 2, 0.25f).target(1));

        int[] list2 = obj.get("boxes").asIntArray();
        for (int j = 0; j < list2.length; j++) {
          Box box = boxes[list2[j]];
          box.setBackgroundAlpha(0);
          opp.push(Tween.to(box, 1, 0.25f).target(0.75f));
        }
      }
    }

    container = new Container();
    container.setTouchable(Touchable.enabled);
    container.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, final float x, final float y) {
        // Local y is flipped so rows count downward like Box.y. The cell is then clamped to 0..4
        // so clicks on the outer border still map to an edge.
        float yi = gridSize.y - y;
        float size2 = fieldSize + lineWidth;
        int px = (int) Math.floor(x / size2);
        int py = (int) Math.floor(yi / size2);
        if (px > 4) {
          px = 4;
        } else if (px < 0) {
          px = 0;
        }
        if (py > 4) {
          py = 4;
        } else if (py < 0) {
          py = 0;
        }
        float tx = x - px * size2;
        float ty = size2 - (yi - py * size2);

        // The click goes to whichever side is nearest. With size2 103, a point at tx 7, ty 85 is 7
        // from a vertical edge and 18 from a horizontal one, so it picks left (3). In cell (1,0)
        // that gives index 5 + 1 = 6.
        int side = 0;
        float half = size2 * 0.5f;
        if ((tx > half ? size2 - tx : tx) < (ty > half ? size2 - ty : ty)) {
          // closest side is vertical
          side = tx < half ? 3 : 1;
        } else {
          side = ty < half ? 2 : 0;
        }

        int index = py * (size + size) + py;
        if (side == 0) {
          index += px;
        } else if (side == 2) {
          index += px + (size + size) + 1;
        } else if (side == 1) {
          index += (size + px) + 1;
        } else if (side == 3) {
          index += (size + px);
        }

        // The line drawn on success belongs to this box, even when a neighbour already owns that
        // index in lines.
        final Box selectedBox = boxes[py * size + px];

        JsonValue request = new JsonValue(JsonValue.ValueType.object);
        request.addChild("pos", new JsonValue(index));

        final int selectedSide = side;
        // Status 1 is success. Anything else shows the turn-failure message and leaves the board
        // unchanged.
        game.sendData(request, new Util.DataCallback() {
          @Override
          public void callback(int status, JsonValue data) {
            if (status == 1) {
              Sprite sprite = null;
              if (selectedSide == 0) {
                sprite = selectedBox.showTop();
              } else if (selectedSide == 1) {
                sprite = selectedBox.showRight();
              } else if (selectedSide == 2) {
                sprite = selectedBox.showBottom();
              } else if (selectedSide == 3) {
                sprite = selectedBox.showLeft();
              }
              if (sprite != null) {
                sprite.setScale(0);
                Tween.to(sprite, 2, 0.25f).target(1).start(tweens);
              }

              // Closed boxes take the colour for game.index and fade in after the 0.25 s line
              // tween. When boxes were closed, onEndTurn runs only if the response says ended;
              // otherwise it always runs with the ended flag.
              if (data.has("boxes") && data.get("boxes").asIntArray().length > 0) {
                int[] boxes2 = data.get("boxes").asIntArray();
                for (int i = 0; i < boxes2.length; i++) {
                  Box box = boxes[boxes2[i]];
                  box.fill(game.index == 1 ? color1 : color2);
                  box.setBackgroundAlpha(0f);
                  Tween.to(box, 1, 0.25f).target(0.75f).delay(0.25f).start(tweens);
                }
                if (data.getBoolean("ended")) {
                  game.onEndTurn(true);
                }
              } else {
                game.onEndTurn(data.getBoolean("ended"));
              }
            } else {
              ui.showError(DotsBoxes.this.data.getString("error.turn_fail"));
            }
          }
        });
      }
    });
    table.add(container);
  }

  @Override
  public void draw(SpriteBatch batch) {
    // ShapeRenderer and SpriteBatch cannot draw at once, so any open batch is ended before the
    // dashed guides and begun again afterwards.
    if (batch.isDrawing()) {
      batch.end();
    }
    ShapeRenderer shape = ui.getShapeRenderer();
    shape.begin(ShapeRenderer.ShapeType.Filled);
    shape.setColor(Color.BLACK);
    // Six dashed lines each way, centred in the gaps, mark every possible edge, and placed edges
    // are drawn over them.
    for (int i = 0; i < 6; i++) {
      Util.drawDashedLine(shape, 10 * 1f, 5 * 1f, gridPos.x + i * (fieldSize + lineWidth) + lineWidth * 0.5f, gridPos.y,
          gridPos.x + i * (fieldSize + lineWidth) + lineWidth * 0.5f, gridPos.y + gridSize.y, lineWidth);
    }
    for (int i = 0; i < 6; i++) {
      Util.drawDashedLine(shape, 10 * 1f, 5 * 1f, gridPos.x, gridPos.y + i * (fieldSize + lineWidth) + lineWidth * 0.5f,
          gridPos.x + gridSize.x, gridPos.y + i * (fieldSize + lineWidth) + lineWidth * 0.5f, lineWidth);
    }
    shape.end();
    if (batch.isDrawing()) {
      batch.end();
    }
    batch.begin();
    // Boxes draw first so their fills sit under the lines. The lines array holds the same sprite
    // objects as the boxes, so each is drawn again where its box placed it.
    for (Box col : boxes) {
      col.draw(batch);
    }
    for (Sprite line : lines) {
      if (line != null) {
        line.draw(batch);
      }
    }
  }

  @Override
  public void onShown(final Util.Callback callback) {
    // Screen input is off while the opponent's moves play. The callback fires only when the
    // sequence completes, or at once when there is no opp timeline.
    if (opp != null) {
      ui.enableScreenStage(false);
      opp.setCallback(new TweenCallback() {
        @Override
        public void onEvent(int arg0, BaseTween<?> arg1) {
          ui.enableScreenStage(true);
          if (callback != null) {
            callback.callback();
          }
        }
      }).start(tweens);
    } else {
      if (callback != null) {
        callback.callback();
      }
    }
  }

  @Override
  public void resize(float width, float height, boolean boardResize) {
    this.width = width;
    this.height = height;
    table.setSize(width, height);

    // Cells are square and sized to fit the smaller dimension. At 800 by 600 with lineWidth 3,
    // fieldSize is (600 - 18) / 5 = 116.4 and the grid is 600 square.
    float size = Math.min((width - lineWidth * 6) / 5f, (height - lineWidth * 6) / 5f);
    fieldSize = size;
    gridSize.set(fieldSize * 5 + lineWidth * 6, fieldSize * 5 + lineWidth * 6);
    container.prefSize(fieldSize * 5 + lineWidth * 6, fieldSize * 5 + lineWidth * 6);
  }

  @Override
  public void setX(float x) {
    table.setX(x);
    // gridPos changes only here and in setPosition. Drawing lines up with the click area only if
    // one of them runs after the container has been laid out.
    gridPos.set(container.localToStageCoordinates(Util.tmpVec2.set(0, 0)));
  }

  @Override
  public float getX() {
    return table.getX();
  }

  @Override
  public void setPosition(float x, float y) {
    table.setPosition(x, y);
    gridPos.set(container.localToStageCoordinates(Util.tmpVec2.set(0, 0)));
  }

  @Override
  public void dispose() {
    table.remove();
  }
}
