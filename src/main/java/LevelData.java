/**
 * The cup: 32 national teams with their squads and kits, drawn into a knock-out of five rounds
 * (First Round, Last 16, Quarter Finals, Semi final, Final). Each round is decided by a penalty
 * shoot-out; the player's team plays its own matches and the others are drawn at random.
 */
public final class LevelData {
    /**
     * Also serves as the undecided marker. startSeason writes (byte) teamCount, 32, into every
     * slot of rounds 1 to 4, one past the last real team id 31. teamCount >> r gives the entries
     * of round r: 32, 16, 8, 4 and 2.
     */
    static final int teamCount = 32;
    /**
     * Every team's block in squads has exactly 11 lines and positions has 11 entries. loadSquad,
     * loadTeams and positions[i] all depend on this count matching both tables.
     */
    static final int squadSize = 11;
    /**
     * Besides counting the rounds, it bounds a team's wins. Each settled round adds one win to its
     * winner, so the side that takes the final has 5. tableRows walks win counts from 5 down to 0
     * and uses them to index GameText.roundNamesUpper.
     */
    static final int roundTotal = 5;
    /** The last bracket column: a match column for each round and a link column between two rounds. */
    static final int lastColumn = 2 * (roundTotal - 1);

    /** Team t has the flag image 15 + t; team id 32 in the bracket is a place not yet decided. */
    static String[] teamNames = {
        "Brazil", "Argentina", "Germany", "France", "Italy", "Spain", "England", "Holland",
        "Portugal", "Belgium", "Uruguay", "Croatia", "Mexico", "Colombia", "Denmark", "Sweden",
        "USA", "Chile", "Poland", "Serbia", "Japan", "Korea", "Nigeria", "Senegal",
        "Cameroon", "Morocco", "Turkey", "Ghana", "Egypt", "Australia", "Norway", "Ireland"
    };
    /** The lines under the name in the team chooser: the squad. */
    static String[][] teamInfo;

    /** 0..4 in the cup; roundTotal marks a friendly. */
    static int currentRound;
    /** The teams of each round, 32, 16, 8, 4 and 2 entries; a match is the pair 2k, 2k + 1. */
    static byte[][] bracketTeams;
    /** The shoot-out goals of each entry of bracketTeams; 0 and 0 is a match not yet played. */
    static byte[][] bracketScores;
    /** How far the player's team got, set by simulateRound. */
    static String resultTitle;
    /** The computer's lineup: slot 0 is the keeper, 1..5 the kick order. */
    static int[] awayLineup = {0, 6, 7, 8, 9, 10};

    /** Matches won by each team this season. */
    private static byte[] wins;
    /**
     * The rows of the final table. loadTable allocates them as 32 empty rows and tableRows fills
     * them; the field is null before loadTable and after releaseTable.
     */
    private static String[][] table;
    /**
     * The 12-byte RGB keeper kit of each team, built by init from the last four colours of the
     * team's kitColors row. It is null until init runs.
     */
    private static byte[][] keeperKits;
    /**
     * The 12-byte RGB outfield kit of each team, built by init from the first four colours of the
     * team's kitColors row. It is null until init runs.
     */
    private static byte[][] outfieldKits;

    /** The position of each squad place: goalkeeper, 4 defenders, 3 midfielders, 3 forwards. */
    private static final int[] positions = {0, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3};

    /**
     * The first round's draw. The teams are listed from the strongest, and the draw is seeded so that
     * the strongest teams meet late: teams 0 and 1 only in the final.
     */
    private static final byte[] draw = {
        0, 31, 15, 16, 7, 24, 8, 23, 3, 28, 12, 19, 4, 27, 11, 20,
        1, 30, 14, 17, 6, 25, 9, 22, 2, 29, 13, 18, 5, 26, 10, 21
    };

    /** Outfield kit, then goalkeeper kit, of each team: shirt, shorts, socks and trim. */
    private static final int[][] kitColors = {
        { 0xFFD700, 0x1C3F94, 0xFFFFFF, 0x009B3A,   0x202020, 0x202020, 0x202020, 0x00B050 }, // Brazil
        { 0x75AADB, 0x1A1A1A, 0xFFFFFF, 0xFFFFFF,   0x7CC242, 0x1A1A1A, 0x7CC242, 0xFFFFFF }, // Argentina
        { 0xFFFFFF, 0x1A1A1A, 0xFFFFFF, 0x1A1A1A,   0x8A8A8A, 0x1A1A1A, 0x8A8A8A, 0xFFD700 }, // Germany
        { 0x1F3A93, 0xFFFFFF, 0xE32636, 0xFFFFFF,   0xF5C400, 0x1A1A1A, 0xF5C400, 0x1A1A1A }, // France
        { 0x0066CC, 0xFFFFFF, 0x0066CC, 0xFFFFFF,   0x1A1A1A, 0x1A1A1A, 0x1A1A1A, 0xFF8C00 }, // Italy
        { 0xC8102E, 0x1C2E6E, 0x1C2E6E, 0xFFC400,   0x2E8B57, 0x2E8B57, 0x2E8B57, 0xFFFFFF }, // Spain
        { 0xFFFFFF, 0x1D2B59, 0xFFFFFF, 0xC8102E,   0xFFD700, 0x1A1A1A, 0xFFD700, 0x1A1A1A }, // England
        { 0xFF6F00, 0xFFFFFF, 0xFF6F00, 0x1A1A1A,   0x1A1A1A, 0x1A1A1A, 0x1A1A1A, 0xFFFFFF }, // Holland
        { 0xC8102E, 0x006600, 0xC8102E, 0xFFD700,   0x2B2B80, 0x2B2B80, 0x2B2B80, 0xFFFFFF }, // Portugal
        { 0xE30613, 0xE30613, 0xE30613, 0xFDDA24,   0x7CC242, 0x1A1A1A, 0x7CC242, 0x1A1A1A }, // Belgium
        { 0x5CBFEB, 0x1A1A1A, 0x1A1A1A, 0xFFFFFF,   0xFF8C00, 0x1A1A1A, 0xFF8C00, 0x1A1A1A }, // Uruguay
        { 0xFFFFFF, 0xFFFFFF, 0x1E3F91, 0xE00000,   0x1A1A1A, 0x1A1A1A, 0x1A1A1A, 0x7CC242 }, // Croatia
        { 0x006847, 0xFFFFFF, 0xCE1126, 0xFFFFFF,   0xF5C400, 0x1A1A1A, 0xF5C400, 0x006847 }, // Mexico
        { 0xFCD116, 0x003893, 0xFFFFFF, 0xCE1126,   0x1A1A1A, 0x1A1A1A, 0x1A1A1A, 0xFCD116 }, // Colombia
        { 0xC60C30, 0xFFFFFF, 0xC60C30, 0xFFFFFF,   0x1A1A1A, 0x1A1A1A, 0x1A1A1A, 0xFFFFFF }, // Denmark
        { 0xFECC00, 0x006AA7, 0xFECC00, 0x006AA7,   0x8A8A8A, 0x1A1A1A, 0x8A8A8A, 0xFECC00 }, // Sweden
        { 0xFFFFFF, 0x1D2B59, 0xFFFFFF, 0xBF0A30,   0x7CC242, 0x1A1A1A, 0x7CC242, 0xFFFFFF }, // USA
        { 0xD52B1E, 0x0039A6, 0xFFFFFF, 0xFFFFFF,   0x1A1A1A, 0x1A1A1A, 0x1A1A1A, 0xD52B1E }, // Chile
        { 0xFFFFFF, 0xDC143C, 0xFFFFFF, 0xDC143C,   0x2E8B57, 0x1A1A1A, 0x2E8B57, 0xFFFFFF }, // Poland
        { 0xC6363C, 0x0C4076, 0xFFFFFF, 0xFFFFFF,   0xF5C400, 0x1A1A1A, 0xF5C400, 0x1A1A1A }, // Serbia
        { 0x0B1F65, 0xFFFFFF, 0x0B1F65, 0xFFFFFF,   0xFF8C00, 0x1A1A1A, 0xFF8C00, 0xFFFFFF }, // Japan
        { 0xCD2E3A, 0x0047A0, 0xCD2E3A, 0xFFFFFF,   0x7CC242, 0x1A1A1A, 0x7CC242, 0x1A1A1A }, // Korea
        { 0x008751, 0x008751, 0xFFFFFF, 0xFFFFFF,   0xF5C400, 0x1A1A1A, 0xF5C400, 0x1A1A1A }, // Nigeria
        { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x00853F,   0x1A1A1A, 0x1A1A1A, 0x1A1A1A, 0xFDEF42 }, // Senegal
        { 0x007A5E, 0xCE1126, 0xFCD116, 0xFCD116,   0x1A1A1A, 0x1A1A1A, 0x1A1A1A, 0xFFFFFF }, // Cameroon
        { 0xC1272D, 0x006233, 0xC1272D, 0x006233,   0xF5C400, 0x1A1A1A, 0xF5C400, 0x1A1A1A }, // Morocco
        { 0xE30A17, 0xFFFFFF, 0xE30A17, 0xFFFFFF,   0x1A1A1A, 0x1A1A1A, 0x1A1A1A, 0x7CC242 }, // Turkey
        { 0xFFFFFF, 0x1A1A1A, 0xFFFFFF, 0xCE1126,   0x7CC242, 0x1A1A1A, 0x7CC242, 0xFCD116 }, // Ghana
        { 0xCE1126, 0xFFFFFF, 0x1A1A1A, 0xFFFFFF,   0x2E8B57, 0x2E8B57, 0x2E8B57, 0xFFFFFF }, // Egypt
        { 0xFFCD00, 0x00843D, 0xFFCD00, 0x00843D,   0x8A8A8A, 0x1A1A1A, 0x8A8A8A, 0xFFFFFF }, // Australia
        { 0xBA0C2F, 0xFFFFFF, 0x00205B, 0xFFFFFF,   0x1A1A1A, 0x1A1A1A, 0x1A1A1A, 0xF5C400 }, // Norway
        { 0x169B62, 0xFFFFFF, 0x169B62, 0xFF883E,   0x1A1A1A, 0x1A1A1A, 0x1A1A1A, 0xFF883E }  // Ireland
    };

    /**
     * The squads, one line per player: number, first name, surname, quality, speed, strength,
     * rating (0..100) and look (0..63), in the order of positions.
     */
    private static final String[][] squads = {
        { // Brazil
            "1  Marcelo  Azevedo   78 54 77 82 45",
            "2  Andre    Correia   64 65 86 85 26",
            "14 Joao     Machado   72 75 80 81 56",
            "6  Diogo    Dias      65 64 84 83 40",
            "4  Paulo    Pinto     65 73 78 88 48",
            "10 Caio     Barbosa   81 70 75 75 30",
            "18 Leandro  Freitas   74 68 71 74  1",
            "8  Bruno    Rezende   84 79 76 87 18",
            "21 Renan    Moreira   77 88 70 84  9",
            "22 Tiago    Rocha     80 84 68 79 36",
            "7  Hugo     Fonseca   73 82 76 75  6"
        },
        { // Argentina
            "1  Felipe   Molina    73 52 65 78 41",
            "13 Juan     Escobar   72 64 83 78 53",
            "6  Pablo    Rubio     62 71 79 87 14",
            "12 Manuel   Soto      62 66 77 87 47",
            "2  Raul     Pardo     62 67 77 78  2",
            "17 Javier   Delgado   75 70 75 78 14",
            "18 Alberto  Quintero  72 70 74 82 15",
            "8  Gabriel  Rojas     78 74 69 80 36",
            "7  Andres   Paredes   81 79 69 78 46",
            "21 Esteban  Cortes    81 78 74 85 52",
            "10 Lucas    Rios      77 76 78 80  0"
        },
        { // Germany
            "1  Dennis   Hartmann  81 51 77 77 14",
            "15 Florian  Berger    68 63 86 77 21",
            "2  Stefan   Fischer   67 75 80 86 58",
            "3  Kai      Zimmer    61 70 83 77 44",
            "5  Jens     Lorenz    64 74 83 74 23",
            "17 Julian   Schulz    79 69 65 85 29",
            "20 Tim      Winkler   76 69 67 84 14",
            "16 Markus   Neumann   78 78 75 86 31",
            "11 Jonas    Vogel     82 76 66 76 15",
            "7  Timo     Sommer    83 75 66 79 56",
            "19 Marco    Wagner    72 78 68 81 18"
        },
        { // France
            "1  Damien   Garnier   79 53 66 78 40",
            "5  Lucas    Fournier  61 66 78 76  9",
            "6  Cedric   Lefebvre  72 63 78 80 50",
            "14 Florent  Mercier   60 63 76 82 42",
            "4  Adrien   Durand    70 62 86 83 58",
            "20 Thomas   Faure     81 75 71 72 61",
            "18 Romain   Gauthier  80 76 67 77 21",
            "8  Fabien   Petit     75 69 72 84 55",
            "11 Julien   Robin     79 78 65 85 44",
            "22 Mathieu  Dubois    73 84 74 73 56",
            "21 Sylvain  Picard    80 86 71 73  3"
        },
        { // Italy
            "1  Luigi    Sala      79 47 64 83 16",
            "2  Filippo  Orlando   59 62 85 71  9",
            "14 Tommaso  Caruso    64 69 74 73 16",
            "15 Stefano  Russo     61 71 77 73 49",
            "12 Matteo   Valentini 60 73 84 83 24",
            "18 Dario    Marino    71 76 65 81 47",
            "16 Angelo   Lombardi  74 67 70 74 46",
            "10 Nicola   Rizzo     78 76 65 81  6",
            "19 Gianni   Serra     70 85 75 76 33",
            "11 Davide   Romano    72 81 68 75 34",
            "21 Mirko    Moretti   70 84 69 83 52"
        },
        { // Spain
            "1  Javier   Cortes    71 55 67 83 31",
            "2  Esteban  Salazar   69 67 80 84 21",
            "4  Nicolas  Escobar   59 71 82 74  2",
            "14 Carlos   Delgado   65 62 75 71 34",
            "12 Jorge    Acosta    66 73 81 85  5",
            "17 Alberto  Zamora    70 76 61 84  9",
            "16 Raul     Ibarra    75 69 68 73  6",
            "18 Ignacio  Fuentes   79 71 70 72 18",
            "19 Felipe   Benitez   72 80 74 78 47",
            "11 Andres   Lozano    80 82 75 75 28",
            "22 Hugo     Mendoza   73 85 68 72 20"
        },
        { // England
            "1  Sam      Lawson    77 45 72 83 50",
            "6  Nathan   Jenkins   59 60 84 71 60",
            "4  Dean     Edwards   60 67 77 81 19",
            "14 Joe      Ellis     62 64 84 81 63",
            "5  Ethan    Barker    58 65 77 83 29",
            "17 Jack     Carter    75 67 65 72  8",
            "20 Ryan     Morgan    69 66 69 79 32",
            "10 Harry    Brooks    71 68 69 72 18",
            "11 Ben      Hayes     79 81 63 80 58",
            "21 Kevin    Reid      71 79 63 78 61",
            "19 Connor   Fisher    78 78 66 71 30"
        },
        { // Holland
            "1  Koen     Claes     69 49 71 82  4",
            "2  Jasper   Willems   68 64 73 70 28",
            "4  Maarten  Bakker    62 68 80 71 29",
            "15 Wim      Dijkstra  57 67 82 72 57",
            "5  Rik      Hendriks  68 64 81 73 50",
            "16 Wouter   Janssens  69 67 70 71 15",
            "6  Joost    Meijer    69 68 65 76 41",
            "14 Thijs    Brouwer   78 75 61 76 51",
            "22 Lars     Mulder    78 82 68 71 20",
            "20 Sander   Kok       77 79 68 80 20",
            "9  Jelle    Smits     74 83 62 72 58"
        },
        { // Portugal
            "1  Caio     Rezende   71 51 71 76  3",
            "15 Diogo    Carvalho  67 67 76 71 49",
            "13 Mateus   Amaral    69 61 80 74 45",
            "2  Nuno     Ribeiro   68 61 80 75 30",
            "6  Eduardo  Vieira    61 66 72 74  1",
            "20 Hugo     Moura     68 64 70 79 29",
            "17 Renan    Pinto     73 72 61 82 29",
            "8  Bruno    Batista   72 71 61 79 12",
            "11 Fabio    Teixeira  76 81 69 74 21",
            "9  Paulo    Freitas   68 80 66 82 57",
            "21 Thiago   Lopes     71 80 64 69  7"
        },
        { // Belgium
            "1  Rik      Bakker    73 47 69 67 37",
            "13 Loic     Mercier   66 62 71 77 45",
            "2  Thijs    Maes      55 67 72 81 24",
            "6  Fabien   Garnier   63 57 70 78 43",
            "14 Lars     Jacobs    62 57 69 67 13",
            "17 Maxime   Faure     77 63 57 78  5",
            "10 Wouter   Visser    69 69 64 73 52",
            "16 Julien   Barbier   66 72 64 76 33",
            "22 Niels    Mulder    77 77 69 67 40",
            "20 Nicolas  Robin     65 81 66 71 40",
            "21 Stijn    Peeters   67 79 71 74 12"
        },
        { // Uruguay
            "1  Martin   Ibarra    71 49 60 73 32",
            "13 Matias   Zamora    57 67 75 77 59",
            "6  Ignacio  Mendoza   57 60 75 79  3",
            "15 Diego    Cabrera   60 59 73 69  9",
            "14 Rafael   Soto      64 66 76 69  5",
            "17 Manuel   Rubio     74 67 67 70 25",
            "16 Raul     Figueroa  77 62 67 73 33",
            "8  Pablo    Serrano   69 72 62 78  4",
            "20 Hugo     Rios      74 74 65 79  0",
            "9  Lucas    Quintero  75 68 66 71 62",
            "19 Mateo    Cortes    69 69 69 66  2"
        },
        { // Croatia
            "1  Ante     Knezevic  70 42 60 79 40",
            "12 Ivan     Grgic     59 56 68 78 32",
            "14 Stefan   Novak     54 55 68 72 57",
            "6  Darko    Markovic  54 58 67 65 38",
            "2  Milan    Nikolic   56 59 75 76 24",
            "8  Marko    Tomic     75 63 58 70 59",
            "10 Dusan    Jovanovic 66 69 63 68 29",
            "18 Petar    Pavlovic  70 61 55 70 55",
            "7  Tomislav Popovic   66 72 68 75  6",
            "9  Josip    Juric     66 68 66 71  6",
            "21 Nikola   Bozic     75 70 65 69 21"
        },
        { // Mexico
            "1  Victor   Rios      65 47 65 77  0",
            "4  Hugo     Quintero  57 62 75 68 25",
            "15 Andres   Rojas     54 63 74 66  4",
            "6  Lucas    Zamora    54 62 78 72 10",
            "14 Javier   Figueroa  59 56 74 65  1",
            "16 Nicolas  Aguirre   66 67 62 72 45",
            "20 Diego    Medina    66 59 65 64 15",
            "17 Felipe   Rubio     65 61 58 74 11",
            "21 Dario    Cortes    68 72 60 64 45",
            "7  Pablo    Ibarra    67 67 69 70 15",
            "10 Mateo    Mendoza   65 73 62 69 61"
        },
        { // Colombia
            "1  Rafael   Lozano    60 41 61 70 41",
            "2  Dario    Delgado   54 53 76 72 33",
            "12 Matias   Soto      55 59 66 71 54",
            "13 Carlos   Vega      63 65 71 64 35",
            "4  Manuel   Fuentes   51 63 77 75 11",
            "20 Jorge    Rubio     71 58 59 67 40",
            "8  Javier   Zamora    72 67 62 69 46",
            "10 Nicolas  Paredes   71 57 63 66 45",
            "21 Ignacio  Quintero  62 74 59 77  2",
            "9  Pablo    Cortes    73 77 67 74 52",
            "19 Emilio   Rojas     69 70 57 65  4"
        },
        { // Denmark
            "1  Johan    Hansen    67 40 57 77  3",
            "2  Ola      Haugen    62 60 72 71  1",
            "6  Emil     Moen      51 53 70 67  7",
            "15 Thomas   Dahl      52 60 72 73 62",
            "14 Oskar    Berglund  53 62 65 65 12",
            "20 Henrik   Holm      70 62 53 75 36",
            "8  Viktor   Johansson 73 59 62 76 50",
            "17 Jesper   Berg      62 58 53 72 25",
            "11 Tobias   Nyberg    61 75 58 74 41",
            "7  Jonas    Hagen     68 71 56 63 24",
            "21 Lars     Nilsson   63 70 66 74 45"
        },
        { // Sweden
            "1  Erik     Andersen  64 43 66 75 31",
            "5  Rasmus   Lie       61 53 72 68 55",
            "14 Viktor   Hansen    56 59 68 75  3",
            "15 Johan    Hagen     62 53 67 74 36",
            "4  Jesper   Dahl      52 58 68 62  6",
            "17 Morten   Lindberg  65 60 63 76 46",
            "8  Henrik   Bakken    64 62 63 64 12",
            "10 Anders   Haugen    70 64 60 74  7",
            "19 Oskar    Lund      66 67 66 72 39",
            "20 Kristian Pedersen  68 71 61 64 40",
            "7  Fredrik  Johansson 60 67 57 74 35"
        },
        { // USA
            "1  Liam     Walsh     62 37 54 68  8",
            "4  Jamie    Graham    50 58 64 66  0",
            "3  Tom      Norris    54 54 73 71 55",
            "6  Daniel   Kelly     55 53 69 70 20",
            "15 Jack     Hayes     51 56 63 71 24",
            "17 Adam     Marsh     69 66 59 74 53",
            "20 Harry    Webb      71 66 57 64 27",
            "18 Josh     Dawson    62 63 61 63 23",
            "7  Joe      Brooks    66 66 56 74 39",
            "9  Sam      Harris    64 73 60 72  7",
            "11 Luke     Carter    68 65 66 63 58"
        },
        { // Chile
            "1  Manuel   Mendoza   65 47 54 70 25",
            "3  Emilio   Cabrera   60 54 75 73 24",
            "13 Dario    Zamora    57 57 75 70 58",
            "2  Nicolas  Rios      57 57 73 72 56",
            "4  Felipe   Rojas     54 55 70 74 55",
            "20 Javier   Quintero  68 62 53 63  1",
            "8  Alberto  Garrido   67 67 62 72 30",
            "10 Ignacio  Delgado   64 66 62 70 26",
            "7  Hugo     Pardo     71 73 54 70 20",
            "9  Victor   Medina    59 74 60 67  3",
            "21 Raul     Navarro   61 71 55 72 13"
        },
        { // Poland
            "1  Mateusz  Zajac     59 43 61 68 43",
            "3  Kamil    Pawlak    60 59 70 61 24",
            "4  Filip    Wrobel    56 53 71 63  5",
            "14 Jakub    Michalski 56 51 74 68 43",
            "5  Piotr    Jasinski  50 60 63 73  2",
            "18 Wojciech Adamczyk  59 64 62 60  4",
            "16 Lukasz   Sikora    64 60 56 60 15",
            "10 Michal   Kaminski  62 58 57 61 30",
            "19 Pawel    Wojcik    64 64 65 71 34",
            "11 Rafal    Nowak     66 73 64 74  8",
            "7  Bartosz  Wozniak   59 74 56 66  9"
        },
        { // Serbia
            "1  Josip    Popovic   56 44 58 66 14",
            "6  Darko    Tomic     56 58 70 60 49",
            "12 Dusan    Juric     57 60 64 63 56",
            "2  Zoran    Knezevic  52 50 66 67 23",
            "3  Dario    Markovic  57 55 70 63  8",
            "8  Nikola   Horvat    60 61 55 70 35",
            "14 Ivan     Radic     69 63 59 66 15",
            "18 Ante     Lukic     60 60 51 64 37",
            "22 Stefan   Babic     61 70 63 65 31",
            "19 Nemanja  Ilic      64 66 61 71 33",
            "9  Milan    Mandic    66 69 63 71 31"
        },
        { // Japan
            "1  Ryo      Murata    59 44 57 68 46",
            "5  Yuto     Sasaki    53 49 69 69 31",
            "2  Riku     Watanabe  59 56 67 69 47",
            "13 Kenta    Inoue     50 49 66 67 23",
            "14 Taro     Maeda     59 49 72 59 59",
            "8  Koji     Aoki      61 63 49 62 30",
            "17 Sota     Nishida   60 56 59 64 22",
            "18 Makoto   Saito     65 62 55 63 13",
            "19 Hiroshi  Kondo     62 71 54 63 42",
            "11 Tatsuya  Ogawa     63 66 59 65 47",
            "22 Hayato   Fujita    61 71 53 61 63"
        },
        { // Korea
            "1  Seojun   Kwon      61 39 53 64 38",
            "6  Minho    Yoon      51 50 67 60 20",
            "2  Hyunwoo  Shin      49 55 66 66 55",
            "13 Jisoo    Jung      51 56 73 67 60",
            "5  Sungmin  Ahn       50 58 62 72 17",
            "10 Woojin   Seo       60 61 60 60 49",
            "14 Taeyang  Choi      65 58 52 67 60",
            "18 Jihoon   Lim       61 55 54 70 16",
            "7  Dohyun   Oh        58 70 63 60  8",
            "22 Dongwon  Lee       64 70 55 65 27",
            "9  Junho    Park      62 65 64 63 16"
        },
        { // Nigeria
            "1  Obinna   Nwosu     61 45 54 65 21",
            "15 Kunle    Adeyemi   52 59 64 64 46",
            "5  Emeka    Lawal     55 61 66 64 44",
            "2  Tobi     Eze       53 52 70 59  7",
            "12 Segun    Okafor    56 55 69 68 15",
            "18 Chidi    Ibe       65 54 50 64 52",
            "17 Chinedu  Ogunleye  67 59 56 73 52",
            "10 Uche     Okonkwo   68 63 60 60 18",
            "21 Ifeanyi  Nnadi     67 66 62 71 49",
            "22 Kelechi  Onyeka    67 69 63 61 62",
            "19 Ade      Okoro     64 70 53 64 57"
        },
        { // Senegal
            "1  Omar     Sarr      56 39 59 69 30",
            "5  Modou    Fall      50 58 66 63 25",
            "13 Saliou   Badji     48 59 73 66 53",
            "12 Alioune  Wade      55 55 61 65 42",
            "15 Khadim   Seck      48 54 66 62 38",
            "10 Lamine   Ba        61 53 53 70 50",
            "17 Ousmane  Cisse     62 60 61 63 61",
            "20 Cheikh   Sy        70 58 53 64 23",
            "22 Aliou    Camara    66 66 53 62 27",
            "7  Malick   Mbaye     68 70 52 62 57",
            "21 Abdou    Diouf     64 65 54 70  6"
        },
        { // Cameroon
            "1  Georges  Tchami    60 38 55 60 30",
            "3  Andre    Fouda     55 54 70 69 23",
            "5  Patrick  Ekotto    50 57 71 61 47",
            "14 Joel     Mvogo     53 53 60 59 14",
            "13 Eric     Eyenga    47 51 71 64 37",
            "16 Serge    Mbarga    57 56 55 62 62",
            "8  Landry   Bekono    61 58 56 67 35",
            "10 Samuel   Ndongo    58 59 50 65 47",
            "19 Benoit   Ngono     60 63 55 68 36",
            "11 Jean     Abega     62 65 52 64 21",
            "22 Pierre   Nkeng     65 62 59 70 10"
        },
        { // Morocco
            "1  Nabil    Lahlou    57 33 56 60 28",
            "5  Anas     Ouazzani  47 54 62 58 41",
            "12 Karim    Berrada   58 58 65 64 35",
            "4  Badr     Amrani    46 56 69 60  5",
            "3  Zakaria  Alaoui    54 59 67 71 49",
            "8  Omar     Naciri    58 64 58 67 53",
            "20 Mehdi    Kettani   63 62 59 67  5",
            "14 Yassine  Bennani   64 52 59 62 16",
            "19 Reda     Sebti     68 64 58 58  7",
            "21 Ayoub    Chraibi   67 64 51 66 37",
            "10 Adil     Tazi      64 62 63 70 34"
        },
        { // Turkey
            "1  Tolga    Erdem     58 40 60 64 30",
            "14 Burak    Aslan     51 54 63 66 18",
            "15 Selim    Tas       52 59 70 57  1",
            "3  Umut     Tekin     47 50 63 63 61",
            "12 Ozan     Korkmaz   52 59 60 70 23",
            "6  Caner    Kurt      59 58 56 60 50",
            "18 Yusuf    Sahin     62 57 56 61 13",
            "10 Deniz    Kilic     64 55 53 60 28",
            "7  Cem      Koc       65 61 55 71 17",
            "11 Baris    Arslan    63 70 51 66 10",
            "20 Volkan   Kaya      66 70 58 57  1"
        },
        { // Ghana
            "1  Yaw      Donkor    64 40 51 67 46",
            "5  Ebo      Badu      53 53 58 64 43",
            "13 Nana     Frimpong  45 52 62 69 50",
            "12 Isaac    Nkansah   50 50 58 62 20",
            "6  Daniel   Boakye    44 54 66 70 13",
            "16 Kwaku    Quaye     66 51 56 58 15",
            "17 Kwame    Agyeman   62 62 57 67 30",
            "14 Richard  Ansah     61 52 46 61 53",
            "20 Kojo     Tetteh    57 69 59 70  3",
            "7  Kwasi    Darko     58 64 54 64 33",
            "9  Joseph   Annan     63 63 59 58 37"
        },
        { // Egypt
            "1  Samir    Samy      62 42 57 69 35",
            "6  Adel     Mansour   45 54 69 67 39",
            "2  Mahmoud  Ezzat     55 47 66 62 20",
            "15 Amir     Nasser    46 48 66 58 29",
            "3  Ayman    Fouad     53 47 67 60 37",
            "10 Karim    Farouk    57 61 48 59 24",
            "14 Tarek    Shawky    59 62 52 57 16",
            "18 Hamza    Zaki      55 55 55 57 19",
            "11 Nabil    Kamal     65 69 61 59 29",
            "20 Ahmed    Lotfi     63 68 51 63 36",
            "21 Youssef  Helmy     66 61 49 64 54"
        },
        { // Australia
            "1  Tom      Hall      64 40 52 64  3",
            "13 Ryan     Graham    47 46 70 69 31",
            "12 Sam      Edwards   55 46 66 62 25",
            "3  Lewis    Carter    53 53 70 64 11",
            "14 Adam     Reid      54 55 64 69 49",
            "6  Connor   Mitchell  63 50 51 58  9",
            "17 Daniel   Fisher    66 53 52 66 40",
            "8  Nathan   Turner    58 58 49 69 57",
            "7  Harry    Walsh     60 58 49 66 35",
            "20 Chris    Brooks    65 64 57 57 59",
            "19 Scott    Kelly     56 69 49 68 49"
        },
        { // Norway
            "1  Lars     Bakken    53 36 47 55 51",
            "4  Emil     Lindberg  47 50 65 68 35",
            "5  Simon    Johansson 48 55 66 63 49",
            "13 Erik     Lund      51 52 59 64  8",
            "2  Johan    Nyberg    51 55 67 55 41",
            "18 Sander   Petersen  60 56 45 60 35",
            "16 Jesper   Holm      65 56 50 67 43",
            "8  Henrik   Nielsen   60 60 54 57 36",
            "9  Morten   Lie       57 62 57 56 44",
            "7  Tobias   Andersen  56 57 59 63 18",
            "22 Magnus   Berglund  57 62 57 66 16"
        },
        { // Ireland
            "1  Sean     Flynn     61 35 55 60 27",
            "12 Declan   Byrne     50 51 68 63 62",
            "6  Dara     Lynch     55 50 62 60 17",
            "3  Darragh  Nolan     52 56 69 64 44",
            "4  Brian    Sheridan  43 50 65 63 15",
            "18 Aidan    Moran     57 55 57 67 27",
            "16 Cian     Connolly  66 60 52 68 51",
            "8  Padraig  Farrell   61 52 54 59 23",
            "21 Conor    Kennedy   60 65 55 63 56",
            "10 Colm     Quinn     62 69 59 60 26",
            "19 Ciaran   Power     59 60 50 57  9"
        }
    };

    /** Builds the kit tables. The argument is not used. */
    static void init(boolean unused) {
        // Both tables are rebuilt on every call, so a second init makes fresh kit arrays while
        // references handed out earlier keep the old ones.
        keeperKits = new byte[teamCount][];
        outfieldKits = new byte[teamCount][];
        for (int t = 0; t < teamCount; t++) {
            // Offset 0 takes the outfield shirt, shorts, socks and trim, the first half of the
            // team's 8-colour row.
            outfieldKits[t] = toBytes(kitColors[t], 0);
            // Offset 4 takes the keeper's four colours, the second half of the same row.
            keeperKits[t] = toBytes(kitColors[t], 4);
        }
    }

    /** Four colours from index first of colors, as 12 bytes of RGB. */
    private static byte[] toBytes(int[] colors, int first) {
        // Twelve bytes are four colours at three bytes each. That is exactly four palette entries
        // when Assets.setPalette copies the array, the same count Assets uses for a kit.
        byte[] rgb = new byte[12];
        for (int i = 0; i < 4; i++) {
            // Reads the four ints from first on. The row must hold four entries from there, which
            // both offsets 0 and 4 give in the 8-colour rows.
            int color = colors[first + i];
            // The cast keeps the low 8 bits of the shifted value, so no mask is needed. For
            // Brazil's shirt 0xFFD700 the three bytes are 0xFF, 0xD7 and 0x00: red, green, then
            // blue, the order a PNG palette stores them in.
            rgb[3 * i] = (byte) (color >> 16);
            rgb[3 * i + 1] = (byte) (color >> 8);
            rgb[3 * i + 2] = (byte) color;
        }
        return rgb;
    }

    /**
     * Parses all 32 squads, 352 players, only to format the chooser lines. The Pose arrays are
     * dropped afterwards, so a usable squad needs its own loadSquad call.
     */
    static void loadTeams() {
        teamInfo = new String[teamCount][];
        for (int t = 0; t < teamCount; t++) {
            Pose[] squad = loadSquad(t);
            String[] lines = new String[squadSize];
            for (int i = 0; i < squadSize; i++) {
                // Each line is the shirt number as parsed, so without the padding of the source
                // line, then the first letter of the first name, a dot and the surname.
                lines[i] = squad[i].number + " " + squad[i].firstName.charAt(0) + ". " + squad[i].surname;
            }
            // Row t of teamInfo lines up with team t in teamNames and kitColors.
            teamInfo[t] = lines;
        }
    }

    /**
     * Lets the 32 line arrays be reclaimed. teamInfo then stays null until loadTeams runs again,
     * so nothing may read it in between.
     */
    static void releaseTeams() {
        teamInfo = null;
    }

    /** A new squad of team t, in squad order. */
    static Pose[] loadSquad(int t) {
        // Each call parses the strings anew and returns new Pose objects, so changes made to one
        // returned squad never reach the squad of another call.
        Pose[] squad = new Pose[squadSize];
        for (int i = 0; i < squadSize; i++) {
            // f[0] is the number and f[1] and f[2] the names; f[3] to f[7] are quality, speed,
            // strength, rating and look. Integer.parseInt throws NumberFormatException on any
            // field that is not a number.
            String[] f = fields(squads[t][i]);
            squad[i] = new Pose(Integer.parseInt(f[0]), f[1], f[2], positions[i], Integer.parseInt(f[3]),
                    Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7]), t);
        }
        return squad;
    }

    /** The 8 fields of a squad line, which are separated by one or more spaces. */
    private static String[] fields(String line) {
        // Sized for exactly eight fields. A line with a ninth would throw
        // ArrayIndexOutOfBoundsException, and one with fewer leaves the trailing entries null.
        String[] f = new String[8];
        int n = 0;
        // start holds the index where the current field began, or -1 between fields. A run of
        // several spaces therefore closes a field once, and the remaining spaces do nothing.
        int start = -1;
        // The loop runs one step past the last character and treats that step like a space, so the
        // last field is still closed even with no space after it. Example: "14 Joao     Machado
        // 72 75 80 81 56" yields "14", "Joao", "Machado", "72", "75", "80", "81" and "56".
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (start >= 0) {
                    f[n++] = line.substring(start, i);
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        // The result always has length 8, whatever the line held.
        return f;
    }

    /** The squad table: number, name, position, quality, speed, strength and rating. */
    static String[][] squadRows(Pose[] squad) {
        // One row of seven strings per entry, in the order of the given array, so a reordered
        // squad gives reordered rows.
        String[][] rows = new String[squad.length][];
        for (int i = 0; i < squad.length; i++) {
            Pose p = squad[i];
            // Indexes GameText.positionLabels with the low two bits of flags, a value from 0 to 3,
            // which covers the range of position values in positions.
            rows[i] = new String[] {String.valueOf(p.number), p.name, GameText.positionLabels[p.flags & 3],
                    String.valueOf(p.quality), String.valueOf(p.speed), String.valueOf(p.strength), String.valueOf(p.rating)};
        }
        return rows;
    }

    /** Goalkeeper kit of team t. */
    static byte[] getKeeperKit(int t) {
        // Returns the shared array, not a copy, so writing into it changes the kit every later
        // caller gets. It is null before init.
        return keeperKits[t];
    }

    /** Outfield kit of team t. */
    static byte[] getOutfieldKit(int t) {
        // Also the shared array and not a copy; it is null before init.
        return outfieldKits[t];
    }

    /**
     * Must run before simulateRound or tableRows, which read the arrays allocated here. It also
     * discards any earlier season's bracket and wins.
     */
    static void startSeason() {
        currentRound = 0;
        bracketTeams = new byte[roundTotal][];
        bracketScores = new byte[roundTotal][];
        for (int r = 0; r < roundTotal; r++) {
            // The entry count halves with each round: 32, 16, 8, 4 and 2 for rounds 0 to 4.
            int entries = teamCount >> r;
            bracketTeams[r] = new byte[entries];
            // A fresh array is all zeros, which marks every match of the round as not yet played.
            bracketScores[r] = new byte[entries];
            for (int i = 0; i < entries; i++) {
                // Round 0 takes the seeded draw. The later rounds start with the undecided id 32
                // in every slot until simulateRound of the round before writes the winners in.
                bracketTeams[r][i] = r == 0 ? draw[i] : (byte) teamCount;
            }
        }
        // Every count starts at zero; a team gains one for each round it wins.
        wins = new byte[teamCount];
        // resultTitle stays null until the first simulateRound of the season.
        resultTitle = null;
    }

    /**
     * Settles the matches of round r and puts the winners into the next round. In the round just
     * played the player's match keeps its real score.
     */
    static void simulateRound(int r) {
        // Round r must already hold real team ids, which means every earlier round has been
        // settled. For round 0, startSeason's draw supplies them.
        byte[] teams = bracketTeams[r];
        // Steps two entries at a time. Every round has an even count, so teams[i + 1] always
        // exists.
        for (int i = 0; i < teams.length; i += 2) {
            int first;
            int second;
            // The real score is used only when r is currentRound; any other round gets random
            // results, even a match holding the player's team. scoreA is taken as the player's
            // goals and goes into the player's own slot, whichever side of the pair that is.
            if (r == currentRound && teams[i] == RaceGame.playerTeam) {
                first = RaceGame.scoreA;
                second = RaceGame.scoreB;
            } else if (r == currentRound && teams[i + 1] == RaceGame.playerTeam) {
                // Here the player is the second entry, so the scores are swapped to keep first as
                // the goals of teams[i].
                first = RaceGame.scoreB;
                second = RaceGame.scoreA;
            } else {
                // Five kicks each end 3 to 5 apiece; a level score goes to sudden death, one kick
                // each until only one side scores.
                first = 3 + RaceGame.randomInt(3);
                second = 3 + RaceGame.randomInt(3);
                // Each pass adds randomInt(2) to both sides until the scores differ. Example: at 4
                // to 4, if the first side gets 1 and the second 0, the result is 5 to 4 and
                // teams[i] goes through.
                while (first == second) {
                    first += RaceGame.randomInt(2);
                    second += RaceGame.randomInt(2);
                }
            }
            // The scores are stored at the same indices as the teams, so bracketScores[r][i] is
            // always the goals of bracketTeams[r][i].
            bracketScores[r][i] = (byte) first;
            bracketScores[r][i + 1] = (byte) second;
            // The comparison is strict, so equal scores send the second entry, teams[i + 1],
            // through. Only the player's real result can end level, because the random branch
            // loops until the scores differ.
            byte winner = teams[first > second ? i : i + 1];
            // Must run once per round. This count is what tableRows and resultTitle read as a
            // team's progress, so settling a round twice would count its winners twice.
            wins[winner]++;
            // The final, r = 4, has no next round to fill.
            if (r < roundTotal - 1) {
                // Match k = i >> 1 of this round feeds entry k of the next. Example: entries 6 and
                // 7 of round 0 decide entry 3 of round 1, which then plays entry 2 in the pair 2,
                // 3.
                bracketTeams[r + 1][i >> 1] = winner;
            }
        }
        // Read only after every match of the round is settled. A player's team that lost its first
        // match has 0 wins and gets roundNamesUpper[0]; a side that won the final gets
        // roundNamesUpper[5].
        resultTitle = GameText.roundNamesUpper[wins[RaceGame.playerTeam]];
    }

    /**
     * Drops the season. tableRows and simulateRound read these arrays, so the final table must be
     * built before this call.
     */
    static void finishSeason() {
        bracketTeams = null;
        bracketScores = null;
        wins = null;
    }

    /**
     * One empty row per team. tableRows writes into these rows, so this call must come first.
     */
    static void loadTable() {
        table = new String[teamCount][];
    }

    /**
     * Drops the rows; loadTable must run again before the next tableRows can write.
     */
    static void releaseTable() {
        table = null;
    }

    /** The final table: place, team and how far it got, by matches won, ties in draw order. */
    static String[][] tableRows() {
        // The next free row. Each team's win count equals exactly one w from 5 down to 0, so every
        // team is placed once and row ends at 32.
        int row = 0;
        // Walking from the most wins down sorts the teams by progress. After a full season there
        // is 1 team with 5 wins, 1 with 4, 2 with 3, 4 with 2, 8 with 1 and 16 with 0: 32 rows in
        // all.
        for (int w = roundTotal; w >= 0; w--) {
            for (int i = 0; i < teamCount; i++) {
                // bracketTeams[0] holds the draw, so teams with equal wins come in draw order, and
                // each gets its own place number. The two losing semi-finalists become places 3
                // and 4, not both 3.
                byte t = bracketTeams[0][i];
                if (wins[t] == w) {
                    // The third column indexes roundNamesUpper with the win count, the same
                    // mapping simulateRound uses for resultTitle.
                    table[row] = new String[] {String.valueOf(row + 1), teamNames[t], GameText.roundNamesUpper[w]};
                    row++;
                }
            }
        }
        // Returns the table array itself, so the rows stay until releaseTable drops them or the
        // next tableRows overwrites them.
        return table;
    }
}
