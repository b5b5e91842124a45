/*
 * Tests Game directly, with no network. Each test places players, pallets, viruses or thrown cells
 * at fixed coordinates and advances the game with update. It then reads results back through
 * get_dump, unscoped (false) for everything or scoped (true) for only what the players' scopes
 * cover. The expected values are traced from the numbers passed in.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class GameTest {
    /**
     * The color plays no part in any assertion.
     */
    private static final int[] COLOR = {0, 0, 0};

    private static double mass_of(Game game, String name) {
        Map<String, Object> players = (Map<String, Object>) game.get_dump(false).get("player_container");
        // total_score holds the player's mass, decoded here as a Double.
        return (Double) ((Map<String, Object>) players.get(name)).get("total_score");
    }

    private static Object pallets(Game game, boolean scoped, String key) {
        return ((Map<String, Object>) game.get_dump(scoped).get("pallet_container")).get(key);
    }

    @Test
    void player_eats_a_covered_pallet() {
        Game game = new Game(0);
        game.add_player("alice", 1.0, 1.5, 1.5, COLOR);
        game.add_pallet("pallet", 0.5, 1.6, 1.6, COLOR);
        // The pallet at (1.6, 1.6) lies inside alice's cell at (1.5, 1.5), so one update of dt
        // 0.01 eats it, leaving 1.4995.
        game.update(0.01, 1);
        // decay of one step, then the pallet's mass
        assertEquals(1.0 - 0.05 * 0.01 + 0.5, mass_of(game, "alice"), 1e-9);
        // The count of remaining pallets falls to 0 once the only pallet is eaten.
        assertEquals(0, pallets(game, false, "n_remaining_pallets"));
    }

    @Test
    void mass_decays_but_never_below_its_minimum() {
        Game game = new Game(0);
        game.add_player("alice", 1.0, 1.5, 1.5, COLOR);
        // At mass 1.0, one step of dt 1.0 takes off 0.05, leaving 0.95.
        game.update(1.0, 1);
        assertEquals(0.95, mass_of(game, "alice"), 1e-9);
        // A step of dt 100 lands the mass on its 0.1 floor.
        game.update(100.0, 1);
        assertEquals(0.1, mass_of(game, "alice"), 1e-9);
    }

    @Test
    void scoped_dump_leaves_out_what_no_scope_covers() {
        Game game = new Game(0);
        game.add_player("small", 0.01, 0.3, 0.3, COLOR);
        // Its cell is wider than its own scope, and covers it whole
        game.add_player("giant", 10000.0, 100.0, 100.0, COLOR);
        // New scopes cover their players before the first update
        assertEquals(Set.of("small", "giant"), ((Map<String, Object>) game.get_dump(true).get("player_container")).keySet());
        game.update(0.001, 1);

        // The unscoped dump lists 25 pallet entries.
        assertEquals(25, ((List<Object>) pallets(game, false, "pallets")).size());
        List<Map<String, Object>> grid_cells = (List<Map<String, Object>>) pallets(game, true, "pallets");
        // the small scope reaches the first three grid cells of each axis
        assertEquals(9, grid_cells.size());
        for (Map<String, Object> grid_cell : grid_cells) {
            // The dump is read as Java objects, not JSON, so pos stays an int array.
            int[] pos = (int[]) grid_cell.get("pos");
            assertEquals(true, pos[0] < 3 && pos[1] < 3);
        }

        // The unscoped count stays 2 whatever the scopes cover.
        assertEquals(2, ((Map<String, Object>) game.get_dump(false).get("player_container")).size());
        assertEquals(Set.of("small", "giant"), ((Map<String, Object>) game.get_dump(true).get("player_container")).keySet());
    }

    @Test
    void scoped_dump_follows_a_thrown_cell() {
        Game game = new Game(0);
        game.add_player("alice", 1.0, 0.5, 0.5, COLOR);
        // The thrown cell starts at x 10.5 and moves at -10 per unit of time, outside alice's
        // scope.
        game.get_thrown_cell_container().add_item(new ThrownCell("thrown", 1.0, 10.5, 0.5, -10.0, 0.0, COLOR));
        assertEquals(List.of(), game.get_dump(true).get("thrown_cell_container"));
        // After dt 1.0 it sits at 10.5 - 10 = 0.5, on top of alice, so the scoped dump now has it.
        game.update(1.0, 1);
        List<Map<String, Object>> scoped = (List<Map<String, Object>>) game.get_dump(true).get("thrown_cell_container");
        assertEquals(List.of(0.5), scoped.stream().map(thrown_cell -> thrown_cell.get("pos_x")).toList());
    }

    @Test
    void dump_lists_the_viruses_that_a_scope_covers() {
        Game game = new Game(0);
        game.add_virus("near", 1.0, 0.5, 0.5);
        game.add_virus("far", 4.0, 50.0, 50.0);
        game.add_player("alice", 1.0, 0.5, 0.5, COLOR);
        game.update(0.001, 1);

        List<Map<String, Object>> viruses = (List<Map<String, Object>>) game.get_dump(false).get("virus_container");
        assertEquals(2, viruses.size());
        // The two viruses are told apart by their x position.
        Map<String, Object> near = viruses.stream().filter(virus -> (Double) virus.get("pos_x") == 0.5).findFirst().get();
        Map<String, Object> far = viruses.stream().filter(virus -> (Double) virus.get("pos_x") == 50.0).findFirst().get();
        assertEquals(List.of(1.0, 0.5), List.of(near.get("size"), near.get("pos_y")));
        // The dump's size is not the value passed to add_virus: 1.0 stays 1.0, but 4.0 shows as
        // 2.0.
        assertEquals(List.of(2.0, 50.0), List.of(far.get("size"), far.get("pos_y")));

        List<Map<String, Object>> scoped = (List<Map<String, Object>>) game.get_dump(true).get("virus_container");
        // Only the virus at alice's position is covered by her scope.
        assertEquals(List.of(near), scoped);
    }
}
