/*
 * Holds the whole game world: a fixed 3 by 3 area, its border rectangles, and containers for
 * players, thrown cells, pallets and viruses. One ReentrantLock guards stepping, input, adding and
 * removing entities, and dumping, so a dump never interleaves with an update. update advances the
 * containers in a fixed order. get_dump and get_serialized_dump report the world as a map or as
 * JSON, optionally narrowed by the players' scopes. The add_* overloads fill in any missing
 * position, colour or mass from a seeded Random and then delegate to the fully specified form.
 */
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

public class Game {
    /**
     * RGB triples with channels in 0 to 255; every add_player and add_pallet overload without a
     * colour argument picks one entry uniformly at random.
     */
    public static int[][] colors = {{128, 0, 0}, {139, 0, 0}, {165, 42, 42}, {178, 34, 34}, {220, 20, 60}, {255, 0, 0},
            {255, 99, 71}, {255, 127, 80}, {205, 92, 92}, {240, 128, 128}, {233, 150, 122}, {250, 128, 114},
            {255, 160, 122}, {255, 69, 0}, {255, 140, 0}, {255, 165, 0}, {255, 215, 0}, {184, 134, 11}, {218, 165, 32},
            {238, 232, 170}, {189, 183, 107}, {240, 230, 140}, {128, 128, 0}, {255, 255, 0}, {154, 205, 50},
            {85, 107, 47}, {107, 142, 35}, {124, 252, 0}, {127, 255, 0}, {173, 255, 47}, {0, 100, 0}, {0, 128, 0},
            {34, 139, 34}, {0, 255, 0}, {50, 205, 50}, {144, 238, 144}, {152, 251, 152}, {143, 188, 143}, {0, 250, 154},
            {0, 255, 127}, {46, 139, 87}, {102, 205, 170}, {60, 179, 113}, {32, 178, 170}, {47, 79, 79}, {0, 128, 128},
            {0, 139, 139}, {0, 255, 255}, {0, 255, 255}, {224, 255, 255}, {0, 206, 209}, {64, 224, 208}, {72, 209, 204},
            {175, 238, 238}, {127, 255, 212}, {176, 224, 230}, {95, 158, 160}, {70, 130, 180}, {100, 149, 237},
            {0, 191, 255}, {30, 144, 255}, {173, 216, 230}, {135, 206, 235}, {135, 206, 250}, {25, 25, 112},
            {0, 0, 128}, {0, 0, 139}, {0, 0, 205}, {0, 0, 255}, {65, 105, 225}, {138, 43, 226}, {75, 0, 130},
            {72, 61, 139}, {106, 90, 205}, {123, 104, 238}, {147, 112, 219}, {139, 0, 139}, {148, 0, 211},
            {153, 50, 204}, {186, 85, 211}, {128, 0, 128}, {216, 191, 216}, {221, 160, 221}, {238, 130, 238},
            {255, 0, 255}, {218, 112, 214}, {199, 21, 133}, {219, 112, 147}, {255, 20, 147}};

    /**
     * World extent, used both for random placement and for the borders; random positions fall in
     * [0, 3).
     */
    private final double width = 3.0;
    private final double height = 3.0;

    private final PlayerContainer player_container = new PlayerContainer(this);
    private final ThrownCellContainer thrown_cell_container = new ThrownCellContainer(this);
    private final PalletContainer pallet_container = new PalletContainer(this);
    private final VirusContainer virus_container = new VirusContainer(this);

    // Default simulation step
    private final double time_delta_sim = 0.05;
    private final Gson gson = new Gson();
    /**
     * It must be reentrant: get_serialized_dump holds it while calling get_dump, which locks
     * again, and a non-reentrant lock would block there.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Seeded in the constructor, so the same seed and the same sequence of add_* calls reproduce
     * the same positions, masses and colours.
     */
    private final Random random;
    /**
     * Built once during field initialization, which runs in textual order, so width and height
     * above are already 3.0 here; every dump reuses this same list.
     */
    private final ArrayList<HashMap<String, Object>> borders = this.get_borders();

    Game(int seed) {
        this.random = new Random(seed);
    }

    public PlayerContainer get_player_container() {
        return this.player_container;
    }

    public ThrownCellContainer get_thrown_cell_container() {
        return this.thrown_cell_container;
    }

    public PalletContainer get_pallet_container() {
        return this.pallet_container;
    }

    public VirusContainer get_virus_container() {
        return this.virus_container;
    }

    /**
     * With scoped true, the player container supplies scopes that are passed to each container's
     * dump; with false, every container is dumped whole. The map is new on each call, but the
     * borders list inside it is the shared field.
     */
    public Map<String, Object> get_dump(boolean scoped) {
        this.lock.lock();
        try {
            Map<String, Object> dump = new HashMap<>();
            dump.put("borders", this.borders);
            dump.put("world_size", new double[] {this.width, this.height});

            if(scoped){
                Scopes scopes = this.player_container.get_scopes();
                dump.put("player_container", this.player_container.get_dump(scopes));
                dump.put("thrown_cell_container", this.thrown_cell_container.get_dump(scopes));
                dump.put("pallet_container", this.pallet_container.get_dump(scopes));
                dump.put("virus_container", this.virus_container.get_dump(scopes));
            }
            else {
                dump.put("player_container", this.player_container.get_dump());
                dump.put("thrown_cell_container", this.thrown_cell_container.get_dump());
                dump.put("pallet_container", this.pallet_container.get_dump());
                dump.put("virus_container", this.virus_container.get_dump());
            }
            return dump;
        } finally {
            this.lock.unlock();
        }
    }

    public String get_serialized_dump(boolean scoped) {
        this.lock.lock();
        try {
            // get_dump takes the lock again; holding it here as well keeps dumping and serializing
            // under one hold.
            return this.gson.toJson(this.get_dump(scoped));
        } finally {
            this.lock.unlock();
        }
    }

    private ArrayList<HashMap<String, Object>> get_borders() {
        ArrayList<HashMap<String, Object>> borders = new ArrayList<>();
        // Each strip is a rectangle given by its upper-left corner and size. With width and height
        // 3, "up" covers y 0 to 0.25, "right" covers x 0 to 0.25, "left" starts at x 3 and "down"
        // at y 3, so those last two lie just outside the world area.
        double thickness = 0.25;
        int[] color = {255, 0, 0};

        HashMap<String, Object> up = new HashMap<>();
        up.put("up_left_x", 0);
        up.put("up_left_y", 0);
        up.put("width", this.width);
        up.put("height", thickness);
        up.put("color", color);
        borders.add(up);

        HashMap<String, Object> right = new HashMap<>();
        right.put("up_left_x", 0);
        right.put("up_left_y", 0);
        right.put("width", thickness);
        right.put("height", this.height);
        right.put("color", color);
        borders.add(right);

        HashMap<String, Object> left = new HashMap<>();
        left.put("up_left_x", this.width);
        left.put("up_left_y", 0);
        left.put("width", thickness);
        left.put("height", this.height);
        left.put("color", color);
        borders.add(left);

        HashMap<String, Object> down = new HashMap<>();
        down.put("up_left_x", 0);
        down.put("up_left_y", this.height);
        down.put("width", this.width);
        down.put("height", thickness);
        down.put("color", color);
        borders.add(down);

        return borders;
    }

    public void update() {
        this.update(this.time_delta_sim);
    }

    public void update(double time_delta) {
        this.lock.lock();
        try {
            this.player_container.update(time_delta);
            this.virus_container.update(time_delta);
            this.thrown_cell_container.update(time_delta);
            this.pallet_container.update(time_delta);
        } finally {
            this.lock.unlock();
        }
    }

    public void update(double time_delta, int iterations) {
        // Splits the total time into equal substeps: 0.05 over 5 iterations gives five steps of
        // 0.01. With zero iterations the double division yields Infinity, but the loop body never
        // runs, so nothing changes.
        double time_delta_per_it = time_delta / iterations;
        this.lock.lock();
        // The lock is held across all substeps, so no dump or input change lands between them.
        try {
            for(int i = 0; i < iterations; i++){
                this.player_container.update(time_delta_per_it);
                this.virus_container.update(time_delta_per_it);
                this.thrown_cell_container.update(time_delta_per_it);
                this.pallet_container.update(time_delta_per_it);
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * The total is still time_delta_sim, not iterations full steps: update(5) advances 0.05 in
     * substeps of 0.01.
     */
    public void update(int iterations) {
        this.update(this.time_delta_sim, iterations);
    }

    public double get_width() {
        return this.width;
    }

    public double get_height() {
        return this.height;
    }

    public void set_input(String name, double input_x, double input_y) {
        this.lock.lock();
        try {
            // Players are looked up by name through get_item's argument array.
            Player player = (Player) this.player_container.get_item(new Object[] {name});
            player.set_input(input_x, input_y);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Every add_player overload ends here, and this is where the lock is held around the insert.
     */
    public void add_player(String name, double init_mass, double init_pos_x, double init_pos_y, int[] color) {
        this.lock.lock();
        try {
            Player player = new Player(this, name, init_mass, init_pos_x, init_pos_y, color);
            this.player_container.add_item(player);
        } finally {
            this.lock.unlock();
        }
    }

    public void add_player(String name, double init_mass, double init_pos_x, double init_pos_y) {
        // random_int(0, colors.length) yields an index in [0, colors.length), so any entry can be
        // chosen.
        int[] color = colors[this.random_int(0, colors.length)];
        this.add_player(name, init_mass, init_pos_x, init_pos_y, color);
    }

    public void add_player(String name, double init_mass) {
        // Positions are uniform over [0, width) by [0, height). The x draw comes before the y
        // draw, and that order matters when reproducing a seeded run.
        double init_pos_x = this.random_double(0.0, this.get_width());
        double init_pos_y = this.random_double(0.0, this.get_height());
        int[] color = colors[this.random_int(0, colors.length)];
        this.add_player(name, init_mass, init_pos_x, init_pos_y, color);
    }

    public void add_player(String name, double init_mass, int[] color) {
        double init_pos_x = this.random_double(0.0, this.get_width());
        double init_pos_y = this.random_double(0.0, this.get_height());
        this.add_player(name, init_mass, init_pos_x, init_pos_y, color);
    }

    public void remove_player(String name) {
        this.lock.lock();
        try {
            this.player_container.remove_item(name);
        } finally {
            this.lock.unlock();
        }
    }

    public void add_virus(String id, double mass, double init_pos_x, double init_pos_y) {
        this.lock.lock();
        try {
            this.virus_container.add_item(new Virus(id, mass, init_pos_x, init_pos_y));
        } finally {
            this.lock.unlock();
        }
    }

    public void add_virus(String id, double init_pos_x, double init_pos_y) {
        double default_mass = 1.0;
        this.add_virus(id, default_mass, init_pos_x, init_pos_y);
    }

    public void add_virus(String id, double mass) {
        double init_pos_x = this.random_double(0.0, this.get_width());
        double init_pos_y = this.random_double(0.0, this.get_height());
        this.add_virus(id, mass, init_pos_x, init_pos_y);
    }

    public void add_virus(String id) {
        double default_mass = 1.0;
        this.add_virus(id, default_mass);
    }

    /**
     * Every add_pallet overload funnels into this one, which is where the lock is held around the
     * insert.
     */
    public void add_pallet(String id, double mass, double init_pos_x, double init_pos_y, int[] color) {
        this.lock.lock();
        try {
            this.pallet_container.add_item(new Pallet(id, mass, init_pos_x, init_pos_y, color));
        } finally {
            this.lock.unlock();
        }
    }

    public void add_pallet(String id, double min_mass, double max_mass, double init_pos_x, double init_pos_y) {
        // Mass is uniform in [min_mass, max_mass) and is drawn before the colour.
        double mass = this.random_double(min_mass, max_mass);
        int[] color = colors[this.random_int(0, colors.length)];
        this.add_pallet(id, mass, init_pos_x, init_pos_y, color);
    }

    public void add_pallet(String id, double mass) {
        double init_pos_x = this.random_double(0.0, this.get_width());
        double init_pos_y = this.random_double(0.0, this.get_height());
        int[] color = colors[this.random_int(0, colors.length)];
        this.add_pallet(id, mass, init_pos_x, init_pos_y, color);
    }

    public void add_pallet(String id, double min_mass, double max_mass) {
        double mass = this.random_double(min_mass, max_mass);
        double init_pos_x = this.random_double(0.0, this.get_width());
        double init_pos_y = this.random_double(0.0, this.get_height());
        int[] color = colors[this.random_int(0, colors.length)];
        this.add_pallet(id, mass, init_pos_x, init_pos_y, color);
    }

    public void add_pallet(String id, double min_mass, double max_mass, double init_pos_x, double init_pos_y,
            int[] color) {
        double mass = this.random_double(min_mass, max_mass);
        this.add_pallet(id, mass, init_pos_x, init_pos_y, color);
    }

    public void add_pallet(String id, double mass, int[] color) {
        double init_pos_x = this.random_double(0.0, this.get_width());
        double init_pos_y = this.random_double(0.0, this.get_height());
        this.add_pallet(id, mass, init_pos_x, init_pos_y, color);
    }

    public void add_pallet(String id, double min_mass, double max_mass, int[] color) {
        double mass = this.random_double(min_mass, max_mass);
        double init_pos_x = this.random_double(0.0, this.get_width());
        double init_pos_y = this.random_double(0.0, this.get_height());
        this.add_pallet(id, mass, init_pos_x, init_pos_y, color);
    }

    // Random int in [low, high)
    private int random_int(int low, int high) {
        // Locks on its own, because the add_* overloads call it before taking the lock for the
        // insert.
        this.lock.lock();
        try {
            // nextInt needs a positive bound, so high must exceed low or it throws
            // IllegalArgumentException; low 0 and high 4 yield 0 to 3.
            return this.random.nextInt(high - low) + low;
        } finally {
            this.lock.unlock();
        }
    }

    // Random double in [low, high)
    private double random_double(double low, double high) {
        this.lock.lock();
        try {
            // Scales a draw from [0, 1), so low equal to high always returns low.
            return low + (high - low) * this.random.nextDouble();
        } finally {
            this.lock.unlock();
        }
    }
}
