package md;

/**
 * Base of the file helpers in f_2 (the file-tree part of the file utilities); it adds no members.
 */
class e_2 {
}
