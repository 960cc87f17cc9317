/*
 * Lists the games stored in the local database, refreshes them from the backend when auto-update
 * settings allow, and starts a new student game when one is tapped. onResume calls reloadGames,
 * which reads the games and may send a "get_gry" request. gameCallback upserts the returned games
 * and their stages, deletes local stages, student games and games missing from the response, then
 * reloads mGameList and refreshes the adapter through updateGames. Tapping an item saves a fresh
 * StudentGame and opens the activity for the type of its next stage. The adapter, the click
 * listener and the callback all read the mGameList field, which reloads replace rather than
 * modify.
 */
package pl.meldabex.wu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.Game;
import pl.meldabex.wu.data.entities.GameStage;
import pl.meldabex.wu.data.entities.StudentGame;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class GameListActivity extends BaseActivity
{
  /**
   * Shown only while mGameList is empty.
   */
  private TextView mNoData;

  private ListView mGameListView;

  /**
   * Read through the field on each adapter call, so assigning a new list takes effect at the next
   * notifyDataSetChanged.
   */
  private List<Game> mGameList;

  /**
   * Id returned by invokerRequest for the latest game request; the callback processes only a
   * response carrying this id.
   */
  private int mGameRequestId = 0;

  private ListViewAdapter mListViewAdapter = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.game_list);

    TextView pageTitle = (TextView) ((ViewGroup) this.findViewById(R.id.header)).findViewById(R.id.pageTitle);
    pageTitle.setText(getString(R.string.GAME_LIST));
    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mGameList = new ArrayList<Game>();
    mNoData = (TextView) findViewById(R.id.textViewNoData);
    mGameListView = (ListView) findViewById(R.id.gameListView);

    mListViewAdapter = new ListViewAdapter();
    mGameListView.setAdapter(mListViewAdapter);
    mGameListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> l, View v, int position, long id)
      {
        // Position indexes mGameList directly, matching getItemId, which returns the position.
        Game game = mGameList.get(position);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar cal = Calendar.getInstance();

        // A new record is created on every tap; stage id 0 and finished false mark it as just
        // started, and both dates share one timestamp.
        StudentGame studentGame = new StudentGame();

        studentGame.setGameId(game.getGameId());
        studentGame.setLastGameStageId(0);
        studentGame.setStartDate(dateFormat.format(cal.getTime()));
        studentGame.setDateOfLastActivity(dateFormat.format(cal.getTime()));
        studentGame.setFinished(false);

        // Saved before the stage lookup, so the record is kept even when no next stage is found
        // and the list stays open.
        Globals.getSQLiteHandler(GameListActivity.this, StudentGame.class).save(studentGame);

        GameStage gameStage = studentGame.getNextGameStage(GameListActivity.this);

        // With no next stage, nothing else happens and the list stays on screen.
        if(gameStage != null)
        {
          Intent intent;

          // START opens the start screen, NORMAL the QR capture screen, and any other type the end
          // screen.
          if (gameStage.getStageType() == GameStage.StageType.START)
          {
            intent = new Intent(GameListActivity.this, GameStartActivity.class);
          }
          else if(gameStage.getStageType() == GameStage.StageType.NORMAL)
          {
            intent = new Intent(GameListActivity.this, GameQRCodeCaptureActivity.class);
          }
          else //END
          {
            intent = new Intent(GameListActivity.this, GameEndActivity.class);
          }

          startActivity(intent);
          // The list closes with no animation, so Back from the game screen does not return here.
          finish();
          overridePendingTransition(0, 0);
        }
      }
    });
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Runs on every resume, so returning from a game shows the current database and may trigger
    // another update.
    reloadGames();
  }

  /**
   * Toggles the no-data label by list size and notifies the adapter in both cases.
   */
  private void updateGames()
  {
    if (mGameList.size() > 0)
    {
      mNoData.setVisibility(View.GONE);
      mListViewAdapter.notifyDataSetChanged();
    }
    else
    {
      mNoData.setVisibility(View.VISIBLE);
      mGameList.clear();
      mListViewAdapter.notifyDataSetChanged();
    }
  }

  private void reloadGames()
  {
    mGameList = Game.getAllGames(this);

    if (mGameList.size() > 0)
    {
      updateGames();
    }
    else
    {
      // The no-data dialog appears only when there are no games, the news update status is false
      // and auto-update is off.
      if (!Preferences.getUpdateNewsStatus() && !Preferences.isAutoupdateOn())
        Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
    }

    // A request is sent only with auto-update on, the Wi-Fi rule satisfied, the device online and
    // cache mode off.
    if (Preferences.isAutoupdateOn())
    {
      if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this))
      {
        // In cache mode a blocked update is silent; otherwise the user is told why.
        if (Preferences.isCacheMode()) return;

        Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_HELP));
      }
      else
      {
        if (Utils.isOnline(this))
        {

          // Online in cache mode, no request is sent and no message shown.
          if (!Preferences.isCacheMode())
          {
            try
            {
              JSONObject requestObject = new JSONObject();
              requestObject.put("get_gry", true);

              mGameRequestId = Globals.getBackend().invokerRequest(requestObject, gameCallback);
              // The indicator stays visible until a callback arrives.
              mActivityIndicator.setVisibility(View.VISIBLE);
            }
            catch (JSONException e)
            {
              e.printStackTrace();
            }
          }

        }
        else
        {
          if (Preferences.isCacheMode()) return;

          Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
        }

      }
    }
  }

  /**
   * Hides the indicator for any response but processes only one whose id matches mGameRequestId.
   * After processing, or on a JSONException, which is printed, it reloads the list from the
   * database.
   */
  private Backend.Callback gameCallback = new Backend.Callback()
  {
    @Override
    public void run(int responseId, JSONObject response)
    {
      mActivityIndicator.setVisibility(View.GONE);

      if (responseId == mGameRequestId)
      {
        try
        {
          // A Status of "httperror" marks a server failure; the return also skips the final
          // reload, so the list keeps what reloadGames loaded.
          if (!response.isNull("Status") && response.getString("Status")
              .equals("httperror"))
          {
            Utils.report(GameListActivity.this, GameListActivity.this.getString(R.string.SERVER_NOT_RESPONDING));
            return;
          }
          else if (!response.isNull("gry"))
          {
            JSONObject jgame;
            JSONArray jgames = response.getJSONArray("gry");
            Game game = null;
            GameStage gameStage = null;

            // Quoted, comma-separated ids for a NOT IN clause; ids 3 and 7 give "'3', '7'".
            String validIds = "";

            for (int i = 0; i < jgames.length(); i++)
            {
              jgame = jgames.getJSONObject(i);
              game = new Game(jgame);

              if (i == 0)
              {
                validIds += "'" + game.getGameId() + "'";
              }
              else
              {
                validIds += ", '" + game.getGameId() + "'";
              }

              // If the game is already stored, the fetched values are copied onto the stored
              // object, which is then saved.
              Game tempGame = SQLUtils.getGame(GameListActivity.this, game.getGameId());
              if (tempGame != null)
              {
                tempGame.copyFrom(game);
                game = tempGame;
              }

              // Stages are processed only when saving their game reports success.
              if (Globals.getSQLiteHandler(GameListActivity.this, Game.class).save(game))
              {

                if (!jgame.isNull("Etapy"))
                {
                  JSONArray jGameStages = jgame.getJSONArray("Etapy");
                  String validIdsEtap = "";

                  for (int j = 0; j < jGameStages.length(); j++)
                  {
                    JSONObject jgameStage = jGameStages.getJSONObject(j);
                    // Each stage is tied to its parent game's id.
                    gameStage = new GameStage(jgameStage, game.getGameId());

                    if (j == 0)
                    {
                      validIdsEtap += "'" + gameStage.getStageId() + "'";
                    }
                    else
                    {
                      validIdsEtap += ", '" + gameStage.getStageId() + "'";
                    }

                    GameStage tempGameStage = SQLUtils.getGameStage(GameListActivity.this, gameStage.getStageId());
                    if (tempGameStage != null)
                    {
                      tempGameStage.copyFrom(gameStage);
                      gameStage = tempGameStage;
                    }
                    Globals.getSQLiteHandler(GameListActivity.this, GameStage.class).save(gameStage);
                  }

                  // Removes this game's stored stages that the response no longer lists; an empty
                  // or missing "Etapy" skips it, leaving existing stages in place.
                  if (!validIdsEtap.equals(""))
                  {
                    Globals.getSQLiteHandler(GameListActivity.this, GameStage.class)
                        .delete("StageId NOT IN ( " + validIdsEtap + " ) AND GameId = ? ", new String[]{ String.valueOf(game.getGameId()) });
                  }
                }
              }
            }

            // An empty "gry" array leaves validIds empty, so nothing is deleted.
            if (!validIds.equals(""))
            {
              // Games missing from the response are loaded first so their stages and student games
              // can be deleted before the games themselves.
              List<Object> tempList = Globals.getSQLiteHandler(GameListActivity.this, Game.class)
                  .load("GameId NOT IN ( " + validIds + " )  ", null, null, null, null);

              Game tempGameObject;

              for (int i = 0; i < tempList.size(); i++)
              {
                tempGameObject = (Game) tempList.get(i);
                Globals.getSQLiteHandler(GameListActivity.this, GameStage.class)
                    .delete("GameId = ? ", new String[]{ String.valueOf(tempGameObject.getGameId()) });
                
                Globals.getSQLiteHandler(GameListActivity.this, StudentGame.class)
                .delete("GameId = ? ", new String[]{ String.valueOf(tempGameObject.getGameId()) });
              }

              Globals.getSQLiteHandler(GameListActivity.this, Game.class)
                  .delete("GameId NOT IN ( " + validIds + " )  ", null);
            }
          }
          else
          {
            // Without "gry", only an "httperror" status is reported; any other response is silent.
            if (!response.isNull("Status") && response.getString("Status")
                .equals("httperror"))
            {
              Utils.report(GameListActivity.this, GameListActivity.this.getString(R.string.SERVER_NOT_RESPONDING));
            }
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }

      mGameList.clear();
      // Replaces the list with a fresh read, so the adapter shows exactly what the database holds
      // after the update.
      mGameList = Game.getAllGames(GameListActivity.this);

      updateGames();
    }
  };

  /**
   * Binds mGameList to rows, recycling views through ViewHolder.
   */
  private class ListViewAdapter extends BaseAdapter
  {
    private LayoutInflater mInflater;

    public ListViewAdapter()
    {
      mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount()
    {
      return mGameList.size();
    }

    public Game getItem(int position)
    {
      return mGameList.get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder;

      final Game game = getItem(position);

      if (convertView == null)
      {
        convertView = mInflater.inflate(R.layout.game_list_item, parent, false);
        holder = new ViewHolder();
        holder.gameTitle = (TextView) convertView.findViewById(R.id.gameTitle);
        holder.gameDate = (TextView) convertView.findViewById(R.id.gameDate);

        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.gameTitle.setText(game.getName());
      // Each date needs at least 10 characters, or substring throws; a value like "yyyy-MM-dd
      // HH:mm" shows as its "yyyy-MM-dd" part.
      holder.gameDate.setText(game.getDateFrom().substring(0, 10) + " - " + game.getDateTo().substring(0, 10));

      // Rows alternate backgrounds by position parity, with positions 0, 2, 4 using the even
      // selector.
      if (position % 2 == 0)
      {
        convertView.setBackgroundResource(R.drawable.list_even_selector);
      }
      else
      {
        convertView.setBackgroundResource(R.drawable.list_odd_selector);
      }

      return convertView;
    }

    /**
     * Stored as the row's tag so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder
    {
      TextView gameTitle;
      TextView gameDate;
    }
  }
}
