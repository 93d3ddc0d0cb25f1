// Stand-in for noria: the UI build context and state cell types.
package noria

interface NoriaContext

interface StateCell<T>
