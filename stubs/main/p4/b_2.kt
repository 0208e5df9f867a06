// Stand-in for a plain class of the app's bundled dex-loading library, which no registry serves.
package p4

class b_2
