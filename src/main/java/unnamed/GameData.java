/*
 * Holds fixed game tables as interface constants: battle positions for one to three allies and
 * enemies, a two-row, seven-column threshold table, and arrays of realm names and help lines. The
 * string arrays come from static builders in the nested Tables class. Those builders run once,
 * when the interface is initialized. flagReady is filled last from the third builder.
 */
package unnamed;

/**
 * Every field here is implicitly public static final, so a class that implements this interface
 * can read the tables by their bare names. final fixes only the reference: array elements can
 * still be written, and every reader would see the write. For example, with two allies and three
 * enemies, ally slot 1 stands at allyX[1][1], allyY[1][1] = (150, 150) and enemy slot 2 at
 * enemyX[2][2], enemyY[2][2] = (24, 150). A count of 0 or above 3 indexes outside the position
 * tables and throws.
 */
public interface GameData {
/**
 * Battle x of each hero: row allyCount-1, column hero slot, so row n holds n+1 values. allyY is
 * read with the same row and column for the y.
 */
short[][] allyX = {
	                         {135}, 
	                 {120, 150},
	{90, 135, 150}
};

/**
 * Same row layout as allyX: one value in the first row, two in the second, three in the
 * third.
 */
short[][] allyY = {
	                         {120},
	                  {100, 150},
	{100, 130, 150}
};

/**
 * Battle x of each enemy: row enemyCount-1, column enemy slot. Row lengths must match enemyY,
 * which is read with the same row and column.
 */
short[][] enemyX = {
	                         {40},
                      {56, 24},
    {56, 40, 24}
};

/**
 * Battle y of each enemy, same shape as enemyX; rows of 1, 2 and 3 entries.
 */
short[][] enemyY = {
	                         {120},
	                   {100, 150},
	{100, 130, 150}
};
//---------------------------------------------------------------------------------------------------------------------------------------
// PNG 文件签名
byte[] pngSignature         = {-119, 80, 78, 71, 13, 10, 26, 10};

  
/**
 * Filled by Tables.buildRealmNames during interface initialization. Each call to that builder
 * makes a new array, but this field keeps the single one made here.
 */
String[] realmNames = Tables.buildRealmNames();

/**
 * Two rows of seven ascending values, identical as written, so either row gives the same number
 * for a column. For example, column 2 holds 400 in both rows and lines up with realm name index 2.
 * A column of 7 or more, or a row other than 0 or 1, throws.
 */
int[][] soulThresholds = new int[][] {
    {
       	 100,       	  
	   220,
	   400,
	   550,
	   700,
	   900,
	  1100  }
    ,
    {100,220,400,550,700,900,1100}}; 

/**
 * Seven lines from Tables.buildHelpTexts, stored once in the same way as realmNames.
 */
String[] helpTexts = Tables.buildHelpTexts();

/**
 * Interface field initializers run in textual order, so this one runs after realmNames and
 * helpTexts. Once flagReady reads true, both of those tables are already built.
 */
boolean flagReady = Tables.buildFlag();

/**
 * The builders: interface static methods are not CLDC, and the emulator's class rewriter rejects
 * them.
 */
final class Tables {
/**
 * Tables sits in an interface, so it is implicitly a public static member type, and code in the
 * package can call its builders as Tables.buildRealmNames(). This builder returns a new
 * seven-element array on each call, and only the returned literal reaches realmNames.
 */
static String[] buildRealmNames() {
    // 未被读取
    String firstHalf[] = {
        "C\u01b0\u1eddng Tr\u00e1ng",
        "S\u1ee9c S\u1ed1ng",
        "D\u0169ng M\u00e3nh",
        "Tr\u1edf V\u1ec1 Ma",
        "S\u1ed1ng L\u1ea1i",
        "K\u00edch Ng\u1ea5t",
        "M\u00e3nh \u0110\u1ed9c",
        "Xuy\u00ean Th\u1ee9",
        "Suy Y\u1ebfu",
        "Th\u1ea7n L\u1ef1c",
        "Ko"
    };
    // Seven entries, one per column of soulThresholds, so both lists must grow or shrink together.
    return new String[]{
    	"Trúc Cơ Kỳ",   
    	"Tích Cốc Kỳ",   
    	"Kim Đan Kỳ",    
    	"Vàng Anh Kỳ",   
    	"Phân Thần Kỳ",   
    	"Độ Kiếp Kỳ",    
    	"Đại Thừa Kỳ"};   
}
/**
 * Returns a new array of seven help lines on each call, with the entries in the fixed order
 * written below.
 */
static String[] buildHelpTexts() {
    // 未被读取
    String firstLevel[] = {
        "Tr\u01b0\u1edbc \u0110\u00e2y Th\u1eadt L\u00e2u Ni T\u01b0 \u0110\u1ea1i L\u1ee5c T\u1eeb B\u1ed1n C\u00e1i \u0110\u1ea3o T\u1ea1o Th\u00e0nh.",
        "Tr\u00ean \u0110\u1ea3o B\u1ed9 L\u1ea1c Chia Ra Cung Ph\u1ee5ng B\u1ecdn H\u1ecd B\u1ea3o V\u1ec7 Tinh Linh.",
        "M\u1ecdi Ng\u01b0\u1eddi C\u00f9ng \u0110\u1ed9ng V\u1eadt H\u00e0i H\u00f2a S\u1ed1ng Chung, M\u1ed9t M\u1ea3nh Ph\u1ed3n Vinh C\u1ea3nh T\u01b0\u1ee3ng.",
        "M\u1ed9t Thi\u00ean H\u1ecfa S\u01a1n \u0110\u1ed9t Nhi\u00ean B\u1ed9c Ph\u00e1t, Chuy\u1ec7n X\u01b0a Nh\u01b0 V\u1eady B\u1eaft \u0110\u1ea7u."
    };
    String levels[] = {
        "Quan T\u1ea1p Thu L\u1ec7 Ph\u00ed Tr\u01b0\u1edbc",
        "Nh\u01b0ng Mi\u1ec5n Ph\u00ed S\u1eed D\u1ee5ng"
    };
    return new String[]{
    "T\u1eaft \u00c2m Nh\u1ea1c Tr\u00f2 Ch\u01a1i S\u1ebd Nhanh H\u01a1n",
    "K\u1ef9 N\u0103ng \u0110\u00edch C\u1ea5p B\u1eadc C\u00e0ng Cao, C\u00f4ng K\u00edch T\u1ed5n Th\u01b0\u01a1ng C\u0169ng Li\u1ec1n C\u00e0ng Cao, B\u1ecb \u0110\u1ed9ng K\u1ef9 N\u0103ng \u0110\u00edch X\u00fac Ph\u00e1t C\u00f3 Th\u1ec3 \u0110\u1ec3 Cho Ng\u01b0\u01a1i \u1ede \u0110\u00e2y V\u00f2ng Chi\u1ebfn Tho\u1ea3i M\u00e1i H\u01a1n.",
    "Kích Hoạt Kỹ Năng Là Căn Cứ Nhân Vật Cấp Bậc Cùng Tu Chân Kỳ Để Phán Đoán Đích, Cấp Bậc, Tu Chân Kỳ Càng Cao, Có Thể Sử Dụng Kỹ Năng Thì Càng Nhiều. Hồn Lượng Hơn Thiểu Ảnh Hưởng Tu Chân Kỳ Đích Cấp Bậc.",
    "Thuốc Có Thể Tùy Thời Ở Đạo Cụ Mua Giữa, Thuốc Nhiều Nhất Mỗi Loại Chỉ Có Thể Có Chín, Vòng Chiến Cũng Có Thể Mua Thuốc.",
    "Bội Đái Đồ Trang Sức Thăng Cấp Ắt Không Thể Thiếu Trang Bị, Có Thể Giảm Bớt Ngươi Rất Nhiều Phiền Toái.",
    "Cầm Có Đặc Định Thuộc Tính Đích Trách, Trang Bị Đặc Định Phòng Ngự Đích Trang Bị Có Thể Giảm Bớt Đối Với Ngươi Đích Tổn Thương.",
    "Đánh Bại Địch Nhân Có Thể Hấp Thu Nhất Định Hồn Lượng, Hồn Lượng Đạt Tới Số Lượng Nhất Định Có Thể Đề Cao Tu Chân Kỳ Đích Cấp Bậc."
    };
}
// 以下局部表均未被读取，只返回 true
static boolean buildFlag() {
    String[] shopEntryDescs = new String[]{
            "",
            "Tuy\u1ebft Nhi C\u00f9ng L\u1ea1nh L\u00f9ng \u0110\u00edch S\u1ed1 M\u1ea1ng R\u1ed1t Cu\u1ed9c Th\u00ec Nh\u01b0 Th\u1ebf N\u00e0o \u0110\u00e2y, B\u1ecdn H\u1ecd T\u00ecnh Y\u00eau Hay Kh\u00f4ng C\u00f2n C\u00f3 Th\u1ec3 K\u00e9o D\u00e0i, \u0110\u1ec3 Cho Ch\u00fang Ta Lau M\u1eaft M\u00e0 \u0110\u1ee3i Ph\u00eda Sau K\u1ecbch T\u00ecnh \u0110em \u0110\u1eb7c S\u1eafc H\u01a1n. H\u01a1n N\u1eefa T\u1eb7ng 1000 Ti\u1ec1n. Ch\u1ec9 C\u1ea7n Tin T\u1ee9c Ph\u00ed 2 V\u00e0ng, C\u1ea7n G\u1edfi 1 Con Tin Nh\u1eafn, M\u1ed7i Con 2 V\u00e0ng, Kh\u00f4ng Ng\u1eadm Th\u00f4ng Tin Ph\u00ed.",
            "Kh\u00f4ng C\u1ea7n Li\u1ec1u M\u1ea1ng \u0110\u00e1nh Tr\u00e1ch L\u00e0 C\u00f3 Th\u1ec3 L\u1ea5y \u0110\u01b0\u1ee3c M\u1ed9t Kho\u1ea3n Kh\u00f4ng Nh\u1ecf \u0110\u00edch T\u00e0i Ph\u00fa, Si\u00eau C\u1ea5p \u0110\u1ed3 Trang S\u1ee9c Ch\u1ee9c N\u0103ng C\u01b0\u1eddng \u0110\u1ea1i Mu\u1ed1n Mua Li\u1ec1n Mua. L\u1eadp T\u1ee9c \u0110\u1ea1t \u0110\u01b0\u1ee3c 8000 Ti\u1ec1n. Ch\u1ec9 C\u1ea7n Tin T\u1ee9c Ph\u00ed 2 V\u00e0ng, C\u1ea7n G\u1edfi 1 Con Tin Nh\u1eafn, M\u1ed7i Con 1 V\u00e0ng, Kh\u00f4ng Ng\u1eadm Th\u00f4ng Tin Ph\u00ed.",
            "C\u1ef1c K\u1ef3 Tr\u1ecb Gi\u00e1 \u0110\u00edch Ti\u1ec1n L\u1ec5 T\u00fai, C\u00f3 Th\u1ec3 \u0110\u1ea1t \u0110\u01b0\u1ee3c Phong Ph\u00fa L\u1eddi, L\u1eadp T\u1ee9c \u0110\u1ea1t \u0110\u01b0\u1ee3c 20000 Ti\u1ec1n. Ch\u1ec9 C\u1ea7n Tin T\u1ee9c Ph\u00ed 4 V\u00e0ng, C\u1ea7n G\u1edfi 2 Con Tin Nh\u1eafn, M\u1ed7i Con 2 V\u00e0ng, Kh\u00f4ng Ng\u1eadm Th\u00f4ng Tin Ph\u00ed.",
            "Mua Sau Khi Th\u00e0nh C\u00f4ng C\u1ea5p B\u1eadc L\u1eadp T\u1ee9c T\u0103ng L\u00ean 5 C\u1ea5p, Th\u1eadt To Ti\u1ebft Ki\u1ec7m \u0110\u01b0\u1ee3c Li\u1ec5u Ng\u01b0\u01a1i Th\u0103ng C\u1ea5p \u0110\u00edch Th\u1eddi Gian. Ch\u1ec9 C\u1ea7n Tin T\u1ee9c Ph\u00ed 2 V\u00e0ng, C\u1ea7n G\u1edfi 1 Con Tin Nh\u1eafn, M\u1ed7i Con 2 V\u00e0ng, Kh\u00f4ng Ng\u1eadm Th\u00f4ng Tin Ph\u00ed.",
            "Kh\u00f4ng Tr\u1edf Ng\u1ea1i Ng\u1ea1i \u0110\u00edch Tr\u00f2 Ch\u01a1i \u0110\u1ec3 Cho Ng\u01b0\u01a1i Mu\u1ed1n \u0110i \u0110\u00e2u \u0110i Ngay Kia, T\u1ed1c \u0110\u1ed9 Di Chuy\u1ec3n \u0110\u1ec1 Cao Th\u1eadt L\u1edbn, L\u1eadp T\u1ee9c Mua Ng\u1ef1 Ki\u1ebfm Phi H\u00e0nh, Ch\u1ec9 C\u1ea7n Tin T\u1ee9c Ph\u00ed 2 V\u00e0ng, C\u1ea7n G\u1edfi 1 Con Tin Nh\u1eafn, M\u1ed7i Con 2 V\u00e0ng, Kh\u00f4ng Ng\u1eadm Th\u00f4ng Tin Ph\u00ed.",
            "Mua T\u1ea1i Ch\u1ed7 S\u1ed1ng L\u1ea1i Sau, Tr\u1ea1ng Th\u00e1i To\u00e0n M\u00e3n H\u01a1n N\u1eefa To\u00e0n Th\u1ec3 C\u1ea5p B\u1eadc \u0110\u1ec1 Cao 3 C\u1ea5p. C\u0169ng \u0110\u1ea1t \u0110\u01b0\u1ee3c 1000 Ti\u1ec1n. Ch\u1ec9 C\u1ea7n Tin T\u1ee9c Ph\u00ed 2 V\u00e0ng, C\u1ea7n G\u1edfi 1 Con Tin Nh\u1eafn, M\u1ed7i Con 2 V\u00e0ng, Kh\u00f4ng Ng\u1eadm Th\u00f4ng Tin Ph\u00ed.",
            "Mua Sau Khi Th\u00e0nh C\u00f4ng L\u1eadp T\u1ee9c Gi\u1ebft Ch\u1ebft Tr\u01b0\u1edbc M\u1eb7t Chi\u1ebfn \u0110\u1ea5u \u0110\u1ecbch Nh\u00e2n, C\u0169ng \u0110\u1ea1t \u0110\u01b0\u1ee3c 1000 Ti\u1ec1n. Ch\u1ec9 C\u1ea7n Tin T\u1ee9c Ph\u00ed 2 V\u00e0ng, C\u1ea7n G\u1edfi 1 Con Tin Nh\u1eafn, M\u1ed7i Con 2 V\u00e0ng, Kh\u00f4ng Ng\u1eadm Th\u00f4ng Tin Ph\u00ed."
        };
    String[] shopEntryNames = new String[]{
            "Mua Ti\u1ec1n",
            "Ti\u1ec1n L\u1ec5 T\u00fai",
            "Nhanh Ch\u00f3ng Th\u0103ng C\u1ea5p",
            "Ng\u1ef1 Ki\u1ebfm Phi H\u00e0nh"
        };
    String[] outfitDescs = new String[]{
            "Mu\u1ed1n D\u1ec5 D\u00e0ng \u0110\u00e1nh Tr\u00e1ch B\u1eaft S\u1ee7ng V\u1eadt? L\u1eadp T\u1ee9c Mua Th\u1ee3 S\u0103n S\u00e1o Trang 2 M\u00f3n B\u1ed9, B\u1eaft T\u1ef7 L\u1ec7 Th\u00e0nh C\u00f4ng +20%, Thay \u0110\u1ed5i Qu\u1ea7n \u00c1o Sau V\u1eabn H\u1eefu Hi\u1ec7u! Thu\u1ed9c T\u00ednh M\u1ea1nh H\u01a1n, Chi\u1ebfn \u0110\u1ea5u Tho\u1ea3i M\u00e1i H\u01a1n, B\u1eaft C\u01b0ng Ch\u00ecu Tho\u1ea3i M\u00e1i Kh\u00f4ng Ng\u1eebng. Ch\u1ec9 C\u1ea7n Tin T\u1ee9c Ph\u00ed 2 V\u00e0ng, C\u1ea7n G\u1edfi 1 Con Tin Nh\u1eafn, M\u1ed7i Con 2 V\u00e0ng, Kh\u00f4ng Ng\u1eadm Th\u00f4ng Tin Ph\u00ed. Mua Tr\u01b0\u1edbc Xin Ch\u00fa \u00dd T\u00fai \u0110eo L\u01b0ng Dung L\u01b0\u1ee3ng.",
            "Cu\u1ed1i C\u00f9ng S\u00e1o Trang L\u1eeda N\u00f3ng Ph\u00e1t B\u00e1n! N\u00e0y S\u00e1o Trang V\u00ec Th\u1ea1ch Kh\u00ed Th\u1eddi \u0110\u1ea1i \u0110\u00edch Cu\u1ed1i C\u00f9ng Trang B\u1ecb, B\u1eaft T\u1ef7 L\u1ec7 Th\u00e0nh C\u00f4ng +40%, Thay \u0110\u1ed5i Qu\u1ea7n \u00c1o Sau V\u1eabn H\u1eefu Hi\u1ec7u! Thu\u1ed9c T\u00ednh M\u1ea1nh H\u01a1n, Chi\u1ebfn \u0110\u1ea5u Tho\u1ea3i M\u00e1i H\u01a1n, B\u1eaft C\u01b0ng Ch\u00ecu Tho\u1ea3i M\u00e1i Kh\u00f4ng Ng\u1eebng. Ch\u1ec9 C\u1ea7n Tin T\u1ee9c Ph\u00ed 2 V\u00e0ng, C\u1ea7n G\u1edfi 1 Con Tin Nh\u1eafn, M\u1ed7i Con 2 V\u00e0ng, Kh\u00f4ng Ng\u1eadm Th\u00f4ng Tin Ph\u00ed. Mua Tr\u01b0\u1edbc Xin Ch\u00fa \u00dd T\u00fai \u0110eo L\u01b0ng Dung L\u01b0\u1ee3ng."
        };
    String[] outfitNames = new String[]{
            "",
            "Th\u1ee3 S\u0103n S\u00e1o Trang",
            "Cu\u1ed1i C\u00f9ng S\u00e1o Trang"
        };
    short[] shopItemCodes = {
    	16,19,22,23,24,27,30,31
    };
    return true;
}
}
}
