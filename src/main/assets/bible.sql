-- Bible database, run once by BibleDatabase when the app first opens it.
-- Every statement ends with a semicolon at the end of a line; BibleDatabase splits on that.
-- Verse text: King James Version (public domain), a few sample chapters only.

-- Books: _id is the book number (1-66). clave is the key that headers, commentaries and verse
-- links ("B:<clave> <chap>:<verse>") use; here it equals the book number.
-- testamento: 1 = Old Testament, 2 = New Testament. capitulos: number of chapters.
CREATE TABLE books (
    _id INTEGER PRIMARY KEY,
    nombre TEXT NOT NULL,
    testamento INTEGER NOT NULL,
    capitulos INTEGER NOT NULL,
    clave INTEGER NOT NULL
);

-- Verses: libro = book number, capitulo = chapter, numero = verse number, texto = HTML text.
-- mark: "0" none, "1" default mark colour, otherwise an ARGB colour as a decimal int.
-- bis: "1" shows the verse in italics.
CREATE TABLE verses (
    _id INTEGER PRIMARY KEY,
    libro INTEGER NOT NULL,
    capitulo INTEGER NOT NULL,
    numero INTEGER NOT NULL,
    texto TEXT NOT NULL,
    mark TEXT NOT NULL DEFAULT '0',
    bis TEXT NOT NULL DEFAULT '0'
);

CREATE INDEX verses_chapter ON verses (libro, capitulo, numero);

-- Favourite verses, by verse _id.
CREATE TABLE favorites (
    _id INTEGER PRIMARY KEY
);

-- The user's notes, by verse _id.
CREATE TABLE notes (
    _id INTEGER PRIMARY KEY,
    notas TEXT NOT NULL,
    date TEXT NOT NULL
);

-- Section headers and commentaries, by book key (books.clave), chapter and verse.
CREATE TABLE headers (
    libro INTEGER NOT NULL,
    capitulo INTEGER NOT NULL,
    numero INTEGER NOT NULL,
    texto TEXT NOT NULL
);

CREATE TABLE commentaries (
    libro INTEGER NOT NULL,
    capitulo INTEGER NOT NULL,
    numero INTEGER NOT NULL,
    texto TEXT NOT NULL
);

INSERT INTO books (_id, nombre, testamento, capitulos, clave) VALUES
(1, 'Genesis', 1, 50, 1),
(2, 'Exodus', 1, 40, 2),
(3, 'Leviticus', 1, 27, 3),
(4, 'Numbers', 1, 36, 4),
(5, 'Deuteronomy', 1, 34, 5),
(6, 'Joshua', 1, 24, 6),
(7, 'Judges', 1, 21, 7),
(8, 'Ruth', 1, 4, 8),
(9, '1 Samuel', 1, 31, 9),
(10, '2 Samuel', 1, 24, 10),
(11, '1 Kings', 1, 22, 11),
(12, '2 Kings', 1, 25, 12),
(13, '1 Chronicles', 1, 29, 13),
(14, '2 Chronicles', 1, 36, 14),
(15, 'Ezra', 1, 10, 15),
(16, 'Nehemiah', 1, 13, 16),
(17, 'Esther', 1, 10, 17),
(18, 'Job', 1, 42, 18),
(19, 'Psalms', 1, 150, 19),
(20, 'Proverbs', 1, 31, 20),
(21, 'Ecclesiastes', 1, 12, 21),
(22, 'Song of Solomon', 1, 8, 22),
(23, 'Isaiah', 1, 66, 23),
(24, 'Jeremiah', 1, 52, 24),
(25, 'Lamentations', 1, 5, 25),
(26, 'Ezekiel', 1, 48, 26),
(27, 'Daniel', 1, 12, 27),
(28, 'Hosea', 1, 14, 28),
(29, 'Joel', 1, 3, 29),
(30, 'Amos', 1, 9, 30),
(31, 'Obadiah', 1, 1, 31),
(32, 'Jonah', 1, 4, 32),
(33, 'Micah', 1, 7, 33),
(34, 'Nahum', 1, 3, 34),
(35, 'Habakkuk', 1, 3, 35),
(36, 'Zephaniah', 1, 3, 36),
(37, 'Haggai', 1, 2, 37),
(38, 'Zechariah', 1, 14, 38),
(39, 'Malachi', 1, 4, 39),
(40, 'Matthew', 2, 28, 40),
(41, 'Mark', 2, 16, 41),
(42, 'Luke', 2, 24, 42),
(43, 'John', 2, 21, 43),
(44, 'Acts', 2, 28, 44),
(45, 'Romans', 2, 16, 45),
(46, '1 Corinthians', 2, 16, 46),
(47, '2 Corinthians', 2, 13, 47),
(48, 'Galatians', 2, 6, 48),
(49, 'Ephesians', 2, 6, 49),
(50, 'Philippians', 2, 4, 50),
(51, 'Colossians', 2, 4, 51),
(52, '1 Thessalonians', 2, 5, 52),
(53, '2 Thessalonians', 2, 3, 53),
(54, '1 Timothy', 2, 6, 54),
(55, '2 Timothy', 2, 4, 55),
(56, 'Titus', 2, 3, 56),
(57, 'Philemon', 2, 1, 57),
(58, 'Hebrews', 2, 13, 58),
(59, 'James', 2, 5, 59),
(60, '1 Peter', 2, 5, 60),
(61, '2 Peter', 2, 3, 61),
(62, '1 John', 2, 5, 62),
(63, '2 John', 2, 1, 63),
(64, '3 John', 2, 1, 64),
(65, 'Jude', 2, 1, 65),
(66, 'Revelation', 2, 22, 66);

-- Genesis 1
INSERT INTO verses (libro, capitulo, numero, texto) VALUES
(1, 1, 1, 'In the beginning God created the heaven and the earth.'),
(1, 1, 2, 'And the earth was without form, and void; and darkness was upon the face of the deep. And the Spirit of God moved upon the face of the waters.'),
(1, 1, 3, 'And God said, Let there be light: and there was light.'),
(1, 1, 4, 'And God saw the light, that it was good: and God divided the light from the darkness.'),
(1, 1, 5, 'And God called the light Day, and the darkness he called Night. And the evening and the morning were the first day.'),
(1, 1, 6, 'And God said, Let there be a firmament in the midst of the waters, and let it divide the waters from the waters.'),
(1, 1, 7, 'And God made the firmament, and divided the waters which were under the firmament from the waters which were above the firmament: and it was so.'),
(1, 1, 8, 'And God called the firmament Heaven. And the evening and the morning were the second day.'),
(1, 1, 9, 'And God said, Let the waters under the heaven be gathered together unto one place, and let the dry land appear: and it was so.'),
(1, 1, 10, 'And God called the dry land Earth; and the gathering together of the waters called he Seas: and God saw that it was good.'),
(1, 1, 11, 'And God said, Let the earth bring forth grass, the herb yielding seed, and the fruit tree yielding fruit after his kind, whose seed is in itself, upon the earth: and it was so.'),
(1, 1, 12, 'And the earth brought forth grass, and herb yielding seed after his kind, and the tree yielding fruit, whose seed was in itself, after his kind: and God saw that it was good.'),
(1, 1, 13, 'And the evening and the morning were the third day.'),
(1, 1, 14, 'And God said, Let there be lights in the firmament of the heaven to divide the day from the night; and let them be for signs, and for seasons, and for days, and years:'),
(1, 1, 15, 'And let them be for lights in the firmament of the heaven to give light upon the earth: and it was so.'),
(1, 1, 16, 'And God made two great lights; the greater light to rule the day, and the lesser light to rule the night: he made the stars also.'),
(1, 1, 17, 'And God set them in the firmament of the heaven to give light upon the earth,'),
(1, 1, 18, 'And to rule over the day and over the night, and to divide the light from the darkness: and God saw that it was good.'),
(1, 1, 19, 'And the evening and the morning were the fourth day.'),
(1, 1, 20, 'And God said, Let the waters bring forth abundantly the moving creature that hath life, and fowl that may fly above the earth in the open firmament of heaven.'),
(1, 1, 21, 'And God created great whales, and every living creature that moveth, which the waters brought forth abundantly, after their kind, and every winged fowl after his kind: and God saw that it was good.'),
(1, 1, 22, 'And God blessed them, saying, Be fruitful, and multiply, and fill the waters in the seas, and let fowl multiply in the earth.'),
(1, 1, 23, 'And the evening and the morning were the fifth day.'),
(1, 1, 24, 'And God said, Let the earth bring forth the living creature after his kind, cattle, and creeping thing, and beast of the earth after his kind: and it was so.'),
(1, 1, 25, 'And God made the beast of the earth after his kind, and cattle after their kind, and every thing that creepeth upon the earth after his kind: and God saw that it was good.'),
(1, 1, 26, 'And God said, Let us make man in our image, after our likeness: and let them have dominion over the fish of the sea, and over the fowl of the air, and over the cattle, and over all the earth, and over every creeping thing that creepeth upon the earth.'),
(1, 1, 27, 'So God created man in his own image, in the image of God created he him; male and female created he them.'),
(1, 1, 28, 'And God blessed them, and God said unto them, Be fruitful, and multiply, and replenish the earth, and subdue it: and have dominion over the fish of the sea, and over the fowl of the air, and over every living thing that moveth upon the earth.'),
(1, 1, 29, 'And God said, Behold, I have given you every herb bearing seed, which is upon the face of all the earth, and every tree, in the which is the fruit of a tree yielding seed; to you it shall be for meat.'),
(1, 1, 30, 'And to every beast of the earth, and to every fowl of the air, and to every thing that creepeth upon the earth, wherein there is life, I have given every green herb for meat: and it was so.'),
(1, 1, 31, 'And God saw every thing that he had made, and, behold, it was very good. And the evening and the morning were the sixth day.');

-- Genesis 2:1-5
INSERT INTO verses (libro, capitulo, numero, texto) VALUES
(1, 2, 1, 'Thus the heavens and the earth were finished, and all the host of them.'),
(1, 2, 2, 'And on the seventh day God ended his work which he had made; and he rested on the seventh day from all his work which he had made.'),
(1, 2, 3, 'And God blessed the seventh day, and sanctified it: because that in it he had rested from all his work which God created and made.'),
(1, 2, 4, 'These are the generations of the heavens and of the earth when they were created, in the day that the LORD God made the earth and the heavens,'),
(1, 2, 5, 'And every plant of the field before it was in the earth, and every herb of the field before it grew: for the LORD God had not caused it to rain upon the earth, and there was not a man to till the ground.');

-- Exodus 1:1-3
INSERT INTO verses (libro, capitulo, numero, texto) VALUES
(2, 1, 1, 'Now these are the names of the children of Israel, which came into Egypt; every man and his household came with Jacob.'),
(2, 1, 2, 'Reuben, Simeon, Levi, and Judah,'),
(2, 1, 3, 'Issachar, Zebulun, and Benjamin,');

-- Psalm 23
INSERT INTO verses (libro, capitulo, numero, texto) VALUES
(19, 23, 1, 'The LORD is my shepherd; I shall not want.'),
(19, 23, 2, 'He maketh me to lie down in green pastures: he leadeth me beside the still waters.'),
(19, 23, 3, 'He restoreth my soul: he leadeth me in the paths of righteousness for his name''s sake.'),
(19, 23, 4, 'Yea, though I walk through the valley of the shadow of death, I will fear no evil: for thou art with me; thy rod and thy staff they comfort me.'),
(19, 23, 5, 'Thou preparest a table before me in the presence of mine enemies: thou anointest my head with oil; my cup runneth over.'),
(19, 23, 6, 'Surely goodness and mercy shall follow me all the days of my life: and I will dwell in the house of the LORD for ever.');

-- John 3:1-21
INSERT INTO verses (libro, capitulo, numero, texto) VALUES
(43, 3, 1, 'There was a man of the Pharisees, named Nicodemus, a ruler of the Jews:'),
(43, 3, 2, 'The same came to Jesus by night, and said unto him, Rabbi, we know that thou art a teacher come from God: for no man can do these miracles that thou doest, except God be with him.'),
(43, 3, 3, 'Jesus answered and said unto him, Verily, verily, I say unto thee, Except a man be born again, he cannot see the kingdom of God.'),
(43, 3, 4, 'Nicodemus saith unto him, How can a man be born when he is old? can he enter the second time into his mother''s womb, and be born?'),
(43, 3, 5, 'Jesus answered, Verily, verily, I say unto thee, Except a man be born of water and of the Spirit, he cannot enter into the kingdom of God.'),
(43, 3, 6, 'That which is born of the flesh is flesh; and that which is born of the Spirit is spirit.'),
(43, 3, 7, 'Marvel not that I said unto thee, Ye must be born again.'),
(43, 3, 8, 'The wind bloweth where it listeth, and thou hearest the sound thereof, but canst not tell whence it cometh, and whither it goeth: so is every one that is born of the Spirit.'),
(43, 3, 9, 'Nicodemus answered and said unto him, How can these things be?'),
(43, 3, 10, 'Jesus answered and said unto him, Art thou a master of Israel, and knowest not these things?'),
(43, 3, 11, 'Verily, verily, I say unto thee, We speak that we do know, and testify that we have seen; and ye receive not our witness.'),
(43, 3, 12, 'If I have told you earthly things, and ye believe not, how shall ye believe, if I tell you of heavenly things?'),
(43, 3, 13, 'And no man hath ascended up to heaven, but he that came down from heaven, even the Son of man which is in heaven.'),
(43, 3, 14, 'And as Moses lifted up the serpent in the wilderness, even so must the Son of man be lifted up:'),
(43, 3, 15, 'That whosoever believeth in him should not perish, but have eternal life.'),
(43, 3, 16, 'For God so loved the world, that he gave his only begotten Son, that whosoever believeth in him should not perish, but have everlasting life.'),
(43, 3, 17, 'For God sent not his Son into the world to condemn the world; but that the world through him might be saved.'),
(43, 3, 18, 'He that believeth on him is not condemned: but he that believeth not is condemned already, because he hath not believed in the name of the only begotten Son of God.'),
(43, 3, 19, 'And this is the condemnation, that light is come into the world, and men loved darkness rather than light, because their deeds were evil.'),
(43, 3, 20, 'For every one that doeth evil hateth the light, neither cometh to the light, lest his deeds should be reproved.'),
(43, 3, 21, 'But he that doeth truth cometh to the light, that his deeds may be made manifest, that they are wrought in God.');

-- One section header, one commentary with a verse link (to John 3:16) and one note.
INSERT INTO headers (libro, capitulo, numero, texto) VALUES
(1, 1, 1, 'The Creation');

INSERT INTO commentaries (libro, capitulo, numero, texto) VALUES
(1, 1, 1, 'God is the maker of all things. Compare <a href="B:43 3:16">John 3:16</a>.');

INSERT INTO notes (_id, notas, date)
SELECT _id, 'The psalm of the good shepherd.', 'Jan 1, 2024' FROM verses WHERE libro = 19 AND capitulo = 23 AND numero = 1;
